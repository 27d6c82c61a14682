package io.gallero.sdk.ui.camera;

public final class FinderOverlayInvalidator implements Runnable {

    public final FinderOverlayView overlayView;

    public FinderOverlayInvalidator(final FinderOverlayView overlayView) {
        super();

        this.overlayView = overlayView;
    }

    @Override
    public final void run() {
        // Redraws only after animationTime exceeds 900, resetting it to 0 so the animation cycle
        // restarts.
        if (this.overlayView.animationTime > 900) {
            this.overlayView.animationTime = 0;
            this.overlayView.invalidate();
        }
    }
}
