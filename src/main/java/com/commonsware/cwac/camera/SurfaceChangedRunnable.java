package com.commonsware.cwac.camera;

import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Attaches a surface holder as the preview display, then initialises the preview for that size.
 */
public final class SurfaceChangedRunnable implements Runnable {

	public final CameraController preview;
	public final SurfaceHolder holder;
	public final int width;
	public final int height;

	public SurfaceChangedRunnable(CameraController preview, SurfaceHolder holder, int width, int height) {
		this.preview = preview;
		this.holder = holder;
		this.width = width;
		this.height = height;
	}

	@Override
	public final void run() {
		// Does nothing if the camera is already released.
		if (preview.camera != null) {
			try {
				preview.camera.setPreviewDisplay(holder);
				preview.initPreviewSync(width, height);
			} catch (IOException e) {
				Log.e(SurfaceChangedRunnable.class.getSimpleName(), "Could not set Preview Display.", e);
			}
		}
	}
}
