/*
 * Once autofocus finishes, waits the view's configured delay on its message queue. It then either
 * takes the pending picture or, if no shot is pending, returns the view to IDLE and reports the
 * capture as cancelled.
 */
package io.gallero.sdk.camera;

public final class AutofocusCompletedCallback implements CameraView.AutofocusCallback {

    public final GalleroCameraView view;

    public AutofocusCompletedCallback(final GalleroCameraView view) {
        this.view = view;
    }

    @Override
    public final void onAutoFocusCompleted() {

        view.logger.logMethod();

        view.postDelayed(() -> resumeAfterFocus(view), view.getDelayAfterFocusCompleteMs());
    }

    public static final void resumeAfterFocus(final GalleroCameraView view) {
        if (view.state == GalleroCameraView.State.PENDING_SHOOT) {
            view.takePictureInternal();
        } else {
            view.state = GalleroCameraView.State.IDLE;
            GalleroCameraView.notifyTakePictureCancelled(view);
        }
    }
}
