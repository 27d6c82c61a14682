package com.commonsware.cwac.camera;

import android.hardware.Camera;

/**
 * What the controller asks of its host: which camera to open, the sizes and parameters to use,
 * where taken pictures go, and where failures are reported.
 */
public interface CameraHost extends Camera.AutoFocusCallback {

	/**
	 * What the camera is used for; STILL_ONLY skips the video-oriented preview size.
	 */
	enum RecordingHint {
		STILL_ONLY, VIDEO_ONLY, ANY
	}

	/**
	 * Reasons a camera could not be set up, each with a fixed numeric code.
	 */
	enum FailureReason {

		NO_CAMERAS_REPORTED(1),
		UNKNOWN(2);

		public final int code;

		FailureReason(int code){
			this.code = code;
		}
	}

	Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters);

	int getCameraId();

	Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters);

	Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters);

	Camera.Size getPreferredPreviewSizeForVideo(int displayOrientation, int width, int height,
			Camera.Parameters parameters, Camera.Size deviceHint);

	Camera.ShutterCallback getShutterCallback();

	RecordingHint getRecordingHint();

	/**
	 * Called with the encoded picture and the rotation, in degrees, that turns it upright.
	 */
	void saveImage(PictureTransaction xact, byte[] image, int imageOrientation);

	void onCameraFail(FailureReason reason);

	boolean useFullBleedPreview();

	boolean useFrontFacingCamera();
}
