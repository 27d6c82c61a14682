package io.gallero.sdk.camera;

/**
 * Range of zoom ratios, min to max. The empty constructor gives the whole normalized range 0..1.
 */
public class ZoomRange {

    private final float minZoomRatio;
    private final float maxZoomRatio;

    public ZoomRange() {
        this(0f, 1f);
    }

    public ZoomRange(float minZoomRatio, float maxZoomRatio) {
        this.minZoomRatio = minZoomRatio;
        this.maxZoomRatio = maxZoomRatio;
    }

    public float getMinZoomRatio() {
        return minZoomRatio;
    }

    public float getMaxZoomRatio() {
        return maxZoomRatio;
    }
}
