package fenrizo

import io.gallero.sdk.ui.camera.mock.GalleroFenriZoView
import kotlinx.coroutines.delay

class FrameDeliveryLoop(private val view: GalleroFenriZoView) {
    suspend fun execute() {
        // Skips delivery when xolp is null but still waits the interval.
        view.xolp?.let { view.deliverFrame(it) }
        delay(view.xow)
    }
}
