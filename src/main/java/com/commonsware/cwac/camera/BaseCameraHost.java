package com.commonsware.cwac.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.util.Log;

/**
 * Host defaults: the first camera facing the wanted way, the device's video preview size, a focus
 * sound on success and a logged camera failure.
 */
public abstract class BaseCameraHost implements CameraHost {

	public final Context context;

	public BaseCameraHost(Context context) {
		this.context = context;
	}

	@Override
	public int getCameraId() {
		int facing = useFrontFacingCamera() ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		// No camera faces that way; the controller reports NO_CAMERAS_REPORTED.
		return -1;
	}

	@Override
	public Camera.Size getPreferredPreviewSizeForVideo(int displayOrientation, int width, int height,
			Camera.Parameters parameters, Camera.Size deviceHint) {
		return deviceHint != null ? deviceHint : parameters.getPreferredPreviewSizeForVideo();
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (success) {
			new MediaActionSound().play(MediaActionSound.FOCUS_COMPLETE);
		}
	}

	@Override
	public void onCameraFail(CameraHost.FailureReason reason) {
		Log.e(BaseCameraHost.class.getSimpleName(), "Could not open camera, reason " + reason.code);
	}
}
