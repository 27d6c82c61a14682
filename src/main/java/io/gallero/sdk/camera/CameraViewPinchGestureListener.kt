package io.gallero.sdk.camera

import android.view.ScaleGestureDetector
import kotlin.math.abs

/**
 * Pinch gesture that moves the camera zoom to the nearest supported ratio, kept within the view's
 * optical zoom range.
 */
internal class CameraViewPinchGestureListener(private val cameraView: CameraView) : ScaleGestureDetector.SimpleOnScaleGestureListener() {

    /** Scale gathered since the zoom last moved; only read and written on the view's handler. */
    private var pendingScale = 1f

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val scaleFactor = detector.scaleFactor
        val mainHandler = cameraView.handler ?: return true
        // Zoom work is posted to the view's handler. With no handler the gesture is still consumed
        // but nothing changes.
        mainHandler.post {
            val camera =  cameraView.camera ?: return@post
            try {
                val params = camera.parameters
                val currentZoom = params.zoom
                val zoomRatios = params.zoomRatios
                val currentZoomRatio = zoomRatios[currentZoom]
                // Small steps add up until they reach another supported ratio; the gathered scale
                // stays within the supported ratios, so pinching past either end is not stored up.
                pendingScale = (pendingScale * scaleFactor).coerceIn(
                    zoomRatios.first() / currentZoomRatio.toFloat(), zoomRatios.last() / currentZoomRatio.toFloat())
                val newZoomRatio = currentZoomRatio * pendingScale

                // pick the supported zoom ratio closest to the requested one
                val closestZoomRatio = zoomRatios.reduce { acc, number ->
                    if (abs(newZoomRatio.toInt() - acc) < abs(newZoomRatio.toInt() - number)) {
                        acc
                    } else {
                        number
                    }
                }
                if (closestZoomRatio != currentZoomRatio) pendingScale = 1f

                // The range bounds are fractions of maxZoom used as indexes into zoomRatios. For
                // example, with maxZoom 10 and a min ratio of 0.5, the bound is zoomRatios[5].
                val minZoom = zoomRatios[(params.maxZoom * cameraView.opticalZoomRange.getMinZoomRatio()).toInt()]
                val maxZoom = zoomRatios[(params.maxZoom * cameraView.opticalZoomRange.getMaxZoomRatio()).toInt()]

                val clampedZoom = Math.min(Math.max(closestZoomRatio, minZoom), maxZoom)
                // Applying parameters only on a real change avoids a camera update on every scale
                // event.
                if (clampedZoom != currentZoomRatio) {  // check for update of camera parameters
                    cameraView.zoomTo(zoomRatios.indexOf(clampedZoom)).apply {
                        onComplete = Runnable {
                            cameraView.setCameraParametersSync(camera.parameters)
                        }
                        applyZoom()
                    }
                }
            } catch (e: RuntimeException) {
                cameraView.logger.e("Camera", "getCameraParameters(). Could not work with camera parameters.")
            }
        }
        return true
    }

}
