package com.commonsware.cwac.camera;

import android.view.View;

/**
 * Wraps requestLayout so it can be posted; the host must be a View.
 */
public final class LayoutRequester implements Runnable {

	public final CameraController host;

	public LayoutRequester(CameraController host) {
		this.host = host;
	}

	@Override
	public final void run() {
		((View) host).requestLayout();
	}
}
