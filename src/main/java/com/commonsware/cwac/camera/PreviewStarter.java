/*
 * Runnable wrapper that calls the controller's startPreviewSync when run.
 */
package com.commonsware.cwac.camera;

public final class PreviewStarter implements Runnable {

	public final CameraController preview;

	public PreviewStarter(CameraController preview) {
		this.preview = preview;
	}

	@Override
	public final void run() {
		preview.startPreviewSync();
	}
}
