package fenrizo

import io.gallero.sdk.ui.camera.mock.GalleroFenriZoView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ErrorHintPoster(private val view: GalleroFenriZoView, private val text: String) {
    /**
     * View properties must be changed on the main thread, so callers may invoke this from any
     * dispatcher.
     */
    suspend fun execute() = withContext(Dispatchers.Main) { ErrorHintShower(view, text).execute() }
}
