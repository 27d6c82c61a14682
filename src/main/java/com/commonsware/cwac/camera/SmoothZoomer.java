/*
 * Moves a camera to a target zoom level and runs an optional completion action once zooming stops.
 * applyZoom uses smooth zoom with this object as the zoom listener when the camera supports it.
 * Otherwise it sets the zoom at once and calls onZoomChange itself with stopped true, so
 * onComplete fires on both paths.
 */
package com.commonsware.cwac.camera;

import android.hardware.Camera;

public final class SmoothZoomer implements Camera.OnZoomChangeListener {


    public final Camera camera;
    public final int zoomLevel;
    /**
     * Must be assigned before applyZoom, because the non-smooth path calls it synchronously inside
     * applyZoom.
     */
    public Runnable onComplete = null;

    public SmoothZoomer(final Camera camera, final int zoomLevel) {
        super();

        this.camera = camera;
        this.zoomLevel = zoomLevel;
    }

    public final void applyZoom() {
        final Camera.Parameters params = camera.getParameters();

        if (params.isSmoothZoomSupported()) {
            camera.setZoomChangeListener(this);
            camera.startSmoothZoom(this.zoomLevel);
        } else {
            params.setZoom(zoomLevel);
            camera.setParameters(params);
            this.onZoomChange(zoomLevel, true, camera);
        }
    }

    @Override
    public final void onZoomChange(final int zoomLevel, boolean stopped, Camera camera) {
        // Intermediate smooth-zoom steps report stopped false and are ignored here.
        if (stopped && this.onComplete != null) {
            //noinspection ConstantConditions
            this.onComplete.run();
        }
    }
}
