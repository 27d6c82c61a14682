package com.commonsware.cwac.camera;

/**
 * Wraps requestLayout so it can be posted.
 */
public final class LayoutRequester implements Runnable {

	public final CameraController host;

	public LayoutRequester(CameraController host) {
		this.host = host;
	}

	@Override
	public final void run() {
		host.requestLayout();
	}
}
