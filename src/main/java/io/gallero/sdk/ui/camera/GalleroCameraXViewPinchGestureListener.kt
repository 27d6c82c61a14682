package io.gallero.sdk.ui.camera

import android.view.ScaleGestureDetector
import kotlin.math.max
import kotlin.math.min

internal class GalleroCameraXViewPinchGestureListener(private val galleroCameraXView: GalleroCameraXView) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        galleroCameraXView.camera?.let { camera ->
            val currentZoomRatio = camera.cameraInfo.zoomState.value?.zoomRatio ?: 1f
            val scaleFactor = detector.scaleFactor
            // Gestures that push further past the physical range are swallowed before any zoom is
            // computed. Returning true keeps the detector's scale factor relative to the previous
            // event.
            if ((currentZoomRatio <= galleroCameraXView.physicalZoomRange.minZoomRatio && scaleFactor < 1f) ||
                (currentZoomRatio >= galleroCameraXView.physicalZoomRange.maxZoomRatio && scaleFactor > 1f)) {
                return true // Do not apply zoom if it is going beyond the defined range.
            }
            if (scaleFactor == 1f) { // Do nothing if scaleFactor is 1.0
                return true
            }
            // New ratio is the current ratio times the gesture factor. For example, 2.0 times 1.1
            // gives 2.2.
            val zoomRatio = currentZoomRatio * scaleFactor

            // Find the valid zoom ranges for the camera
            val maxZoom = min(
                camera.cameraInfo.zoomState.value?.maxZoomRatio ?: 1f,
                galleroCameraXView.physicalZoomRange.maxZoomRatio
            )
            val minZoom = max(
                camera.cameraInfo.zoomState.value?.minZoomRatio ?: 1f,
                galleroCameraXView.physicalZoomRange.minZoomRatio
            )

            // Clip the new zoom ratio to the camera's range
            if (zoomRatio < minZoom) {
                camera.cameraControl.setZoomRatio(minZoom)
            } else if (zoomRatio > maxZoom) {
                camera.cameraControl.setZoomRatio(maxZoom)
            } else {
                camera.cameraControl.setZoomRatio(zoomRatio)
            }

            // Notify the listener about the current zoom ratio
            galleroCameraXView.pinchToZoomListener?.onPinchedToValue(
                camera.cameraInfo.zoomState.value?.zoomRatio
                    ?: 1f
            )
        }
        return true
    }
}
