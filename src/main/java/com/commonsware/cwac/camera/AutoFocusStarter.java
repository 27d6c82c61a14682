package com.commonsware.cwac.camera;

import android.util.Log;

import io.gallero.sdk.camera.CameraView;

public final class AutoFocusStarter implements Runnable {

	public final CameraView view;

	public AutoFocusStarter(CameraView view) {
		this.view = view;
	}

	@Override
	public final void run() {

		CameraController view = (CameraController) this.view;

		if (view.camera != null) {
			try {
				// Set before the call, so a result reported at once finds the flag set.
				view.autoFocusInProgress = true;
				view.camera.autoFocus(view);
			} catch (RuntimeException e) {
				view.autoFocusInProgress = false;
				Log.e(AutoFocusStarter.class.getSimpleName(), "Could not start auto focus?", e);
			}
		}
	}
}
