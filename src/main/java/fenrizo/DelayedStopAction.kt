package fenrizo

import io.gallero.sdk.ui.camera.mock.GalleroFenriZoView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

class DelayedStopAction(private val scope: CoroutineScope, private val view: GalleroFenriZoView) {
    suspend fun execute() {
        // Wait 400 ms, then continue only if the scope is still active
        delay(400)
        scope.ensureActive()
        view.stopPreview()
    }
}
