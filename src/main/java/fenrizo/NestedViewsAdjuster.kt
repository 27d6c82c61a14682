package fenrizo

import io.gallero.sdk.ui.camera.mock.GalleroFenriZoView

class NestedViewsAdjuster(private val view: GalleroFenriZoView) {
    /**
     * Suspends so callers can run the size adjustment inside a coroutine.
     */
    suspend fun execute() {
        view.adjustNestedViewsSize()
    }
}
