package io.gallero.sdk.camera

import android.view.ScaleGestureDetector
import kotlin.math.abs

/**
 * Pinch gesture that moves the camera zoom to the nearest supported ratio, kept within the view's
 * optical zoom range.
 */
internal class CameraViewSetUpPinchToZoomListenerClosure(private val cameraView: CameraView) : ScaleGestureDetector.SimpleOnScaleGestureListener() {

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
                val newZoomRatio = currentZoomRatio * scaleFactor

                // pick the supported zoom ratio closest to the requested one
                val closestZoomRatio = zoomRatios.reduce { acc, number ->
                    if (abs(newZoomRatio.toInt() - acc) < abs(newZoomRatio.toInt() - number)) {
                        acc
                    } else {
                        number
                    }
                }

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
