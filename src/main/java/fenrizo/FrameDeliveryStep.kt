package fenrizo

import io.gallero.sdk.ui.camera.mock.GalleroFenriZoView
import kotlinx.coroutines.delay

class FrameDeliveryStep(private val view: GalleroFenriZoView) {
    suspend fun execute() {
        // Skips delivery when frameBitmap is null but still waits the interval.
        view.frameBitmap?.let { view.deliverFrame(it) }
        delay(view.delayBetweenFramesMs)
    }
}
