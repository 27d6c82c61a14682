package fenrizo

import io.gallero.sdk.ui.camera.mock.GalleroFenriZoView
import java.io.File

class FrameImageLoader(private val view: GalleroFenriZoView) {
    suspend fun load() {
        // Check if the frame image path is set in the configuration
        val path = view.checkFileScheme(view.configuration.resourceProvider.frameImagePath ?: "")
        // An empty or unset path stops this pass with an error instead of attempting a load.
        if (path.isEmpty()) {
            view.showError("Frame image path is empty. Please set a valid path in the configuration.")
            return
        }
        // If so, then load the frame image
        if (view.isFrameFileMissing(File(path))) {
            return
        }
        // Reloads when nothing has been loaded yet (zero) or when the frame at this path needs
        // refreshing.
        if (view.frameFileLength == 0L || view.shouldReloadFrame(path)) {
            view.loadFrameImage(path)
        }
    }
}
