package io.gallero.sdk.ui.camera;

public final class FinderOverlayInvalidator implements Runnable {

    public final FinderOverlayView overlayView;

    public FinderOverlayInvalidator(final FinderOverlayView overlayView) {
        super();

        this.overlayView = overlayView;
    }

    @Override
    public final void run() {
        // Redraws only after autoSnapProgress exceeds 900, resetting it to 0 so the animation cycle
        // restarts.
        if (this.overlayView.autoSnapProgress > 900) {
            this.overlayView.autoSnapProgress = 0;
            this.overlayView.invalidate();
        }
    }
}
