package io.gallero.sdk.ui.camera

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import java.lang.ref.WeakReference

/**
 * Image analyzer that passes frames to a weakly referenced [GalleroCameraXView].
 * Frames are closed when the view is gone or not attached to a window.
 */
class WeakViewAnalyzer(

    /**
     * The [GalleroCameraXView] that receives the frames.
     */
    cameraView: GalleroCameraXView,

) : ImageAnalysis.Analyzer {

    private val viewRef = WeakReference(cameraView)

    override fun analyze(image: ImageProxy) {
        val attachedView = viewRef.get()
        // The frame is closed on this path, because an ImageProxy left open stalls CameraX
        // analysis.
        if (attachedView == null || !attachedView.isAttachedToWindow) {
            image.close()
        } else {
            attachedView.frameHandlerRegistry.analyze(image)
        }
    }
}
