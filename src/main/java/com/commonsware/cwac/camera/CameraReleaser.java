/*
 * Runnable that tears down the controller's camera: it stops a running preview or else detaches
 * the preview callback, releases the camera and nulls it, and always disables the orientation
 * listener.
 */
package com.commonsware.cwac.camera;

import android.util.Log;

public final class CameraReleaser implements Runnable {

	public final CameraController preview;

	public CameraReleaser(CameraController preview) {
		this.preview = preview;
	}

	@Override
	public final void run() {
		if (preview.camera != null) {
			try {
				if (preview.inPreview) {
					preview.stopPreviewSync();
				} else {
					preview.camera.setPreviewCallback(null);
				}
				preview.camera.release();
			} catch (RuntimeException e) {
				Log.e(CameraReleaser.class.getSimpleName(), "Could not release camera.", e);
			}
			// Cleared even when release throws, so later runs skip the camera.
			preview.camera = null;
		}

		preview.orientationListener.disable();
	}
}
