package fenrizo

import io.gallero.sdk.image.ImageRef
import io.gallero.sdk.ui.camera.mock.GalleroFenriZoView

class TakenPictureLoader(private val view: GalleroFenriZoView) {
    /**
     * Returns null when no captured image could be loaded; callers treat null as a cancelled
     * capture.
     */
    suspend fun load(): ImageRef? = view.loadTakenPictureImage()
}
