package com.commonsware.cwac.camera;

/**
 * Reasons a camera could not be set up, each with a fixed numeric code.
 */
public enum CameraHost$FailureReason {

	NO_CAMERAS_REPORTED(1),
	UNKNOWN(2);

	public final int code;

	CameraHost$FailureReason(int code){
		this.code = code;
	}
}
