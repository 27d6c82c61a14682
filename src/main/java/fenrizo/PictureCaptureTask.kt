package fenrizo

import io.gallero.sdk.ui.camera.mock.GalleroFenriZoView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class PictureCaptureTask(private val view: GalleroFenriZoView) {
    suspend fun execute() {
        // Listeners hear of the request before any image is loaded.
        view.takePictureCallbacks.forEach { it.onTakePictureRequested() }
        // Short pause before the captured image is loaded
        delay(200)
        val ref = withContext(Dispatchers.IO) { TakenPictureLoader(view).load() }
        // A failed load cancels the capture for every listener and reports an error, which also
        // ends the frame loop.
        if (ref == null) {
            view.takePictureCallbacks.forEach { it.onTakePictureCancelled() }
            view.showError("Failed to load captured image. Please check your configuration.")
            return
        }
        withContext(Dispatchers.Default) { PictureCallbackNotifier(view, ref).execute() }
        // The preview stops only after all picture callbacks have been notified.
        view.stopPreview()
    }
}
