package com.commonsware.cwac.camera;

import android.hardware.Camera;
import android.util.Log;

import io.gallero.sdk.camera.CameraView;

public final class PictureTaker implements Runnable, Camera.PictureCallback {

	public final CameraView view;
	public final PictureTransaction xact;

	public PictureTaker(CameraView view, PictureTransaction xact) {
		this.view = view;
		this.xact = xact;
	}

	@Override
	public final void run() {

		CameraController view = (CameraController) this.view;

		if (view.camera != null && view.inPreview) {
			try {
				view.camera.takePicture(xact.host.getShutterCallback(), null, this);
				// The camera stops the preview for the shot.
				view.inPreview = false;
			} catch (RuntimeException e) {
				Log.e(PictureTaker.class.getSimpleName(), "Could not take picture?", e);
			}
		}
	}

	@Override
	public final void onPictureTaken(byte[] data, Camera camera) {
		CameraController view = (CameraController) this.view;
		if (data != null) {
			xact.host.saveImage(xact, data, view.pictureOrientation);
		}
		view.startPreview();
	}
}
