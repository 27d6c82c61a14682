package com.commonsware.cwac.camera;

/**
 * One picture request: the host that sizes the picture and receives it.
 */
public final class PictureTransaction {

	public final CameraHost host;

	public PictureTransaction(CameraHost host) {
		this.host = host;
	}
}
