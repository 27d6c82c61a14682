/*
 * Runnable that clears the controller's autofocus-in-progress flag and cancels autofocus on its
 * camera, logging any RuntimeException from the camera instead of throwing it.
 */
package com.commonsware.cwac.camera;

import android.util.Log;

import io.gallero.sdk.camera.CameraView;

public final class AutoFocusCanceller implements Runnable {

	public final CameraView view;

	public AutoFocusCanceller(CameraView view) {
		this.view = view;
	}

	@Override
	public final void run() {

		// The held view must also be a CameraController, or this cast throws ClassCastException.
		CameraController view = (CameraController) this.view;

		if (view.camera != null) {
			try {
				view.autoFocusInProgress = false;
				view.camera.cancelAutoFocus();
			} catch (RuntimeException e) {
				Log.e(AutoFocusCanceller.class.getSimpleName(), "Could not cancel auto focus?", e);
			}
		}
	}
}
