package fenrizo

import io.gallero.sdk.ui.camera.mock.GalleroFenriZoView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class FrameLoop(private val scope: CoroutineScope, private val view: GalleroFenriZoView) {
    suspend fun execute() {
        // Runs until the scope is cancelled; each pass loads the frame image, then delivers one
        // frame.
        while (true) {
            // Checked before each step so cancellation or an error stops the loop between the IO
            // load and delivery.
            scope.ensureActive()
            with(view) { scope.ensureNoError() }
            // File loading runs on IO so it does not block frame delivery on Default.
            withContext(Dispatchers.IO) {
                FrameImageLoader(view).load()
            }
            scope.ensureActive()
            with(view) { scope.ensureNoError() }
            withContext(Dispatchers.Default) {
                FrameDeliveryStep(view).execute()
            }
        }
    }
}
