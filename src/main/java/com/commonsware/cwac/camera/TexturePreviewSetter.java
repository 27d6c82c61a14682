/*
 * Runnable that attaches a SurfaceTexture to the controller's camera as its preview target, then
 * initialises the preview synchronously for the given width and height.
 */
package com.commonsware.cwac.camera;

import android.graphics.SurfaceTexture;
import android.util.Log;

import java.io.IOException;

public final class TexturePreviewSetter implements Runnable {

	public final SurfaceTexture texture;
	public final int width;
	public final int height;
	public final CameraController preview;

	public TexturePreviewSetter(CameraController preview, SurfaceTexture texture, int width, int height) {
		this.preview = preview;
		this.texture = texture;
		this.width = width;
		this.height = height;
	}

	@Override
	public final void run() {
		// Skipped when the camera is closed or no texture was given.
		if (preview.camera != null && texture != null) {
			try {
				preview.camera.setPreviewTexture(texture);
				preview.initPreviewSync(width, height);
			} catch (IOException e) {
				Log.e(TexturePreviewSetter.class.getSimpleName(), "Could not set Preview Texture.", e);
			}
		}
	}
}
