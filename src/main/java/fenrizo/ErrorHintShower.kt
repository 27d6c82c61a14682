package fenrizo

import android.view.View
import io.gallero.sdk.ui.camera.mock.GalleroFenriZoView

class ErrorHintShower(private val view: GalleroFenriZoView, private val text: String) {
    suspend fun execute() {
        // Sets the text before showing the hint so it never appears with stale text.
        view.binding.let {
            it.errorHint.text = text
            it.errorHint.visibility = View.VISIBLE
        }
    }
}
