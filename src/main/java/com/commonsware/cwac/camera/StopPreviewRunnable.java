/*
 * Runnable that stops the preview synchronously on its view, which must be a CameraController or
 * run throws ClassCastException.
 */
package com.commonsware.cwac.camera;

import io.gallero.sdk.camera.CameraView;

public final class StopPreviewRunnable implements Runnable {

	public final CameraView view;

	public StopPreviewRunnable(CameraView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		((CameraController) view).stopPreviewSync();
	}
}
