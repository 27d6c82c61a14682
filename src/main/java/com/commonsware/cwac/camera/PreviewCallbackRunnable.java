/*
 * Wraps a controller and a preview callback so that setting the callback happens later, through
 * the controller's synchronous setter, on whatever thread executes run.
 */
package com.commonsware.cwac.camera;

import android.hardware.Camera;

public final class PreviewCallbackRunnable implements Runnable {

    public final CameraController cameraController;
    public final Camera.PreviewCallback callback;

    @SuppressWarnings("deprecation")
    public PreviewCallbackRunnable(final CameraController cameraController, final Camera.PreviewCallback callback) {
        super();
        this.cameraController = cameraController;
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.cameraController.setPreviewCallbackSync(this.callback);
        return;
    }


}
