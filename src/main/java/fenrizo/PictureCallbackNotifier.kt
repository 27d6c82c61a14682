package fenrizo

import io.gallero.sdk.image.ImageRef
import io.gallero.sdk.ui.camera.mock.GalleroFenriZoView
import kotlin.collections.emptyList

class PictureCallbackNotifier(private val view: GalleroFenriZoView, private val ref: ImageRef) {
    suspend fun execute() {
        // Posted to the view's thread; picture callbacks below may run before this notification.
        view.post { notifyImageCaptured(view) }
        view.pictureCallbacks.forEach { callback ->
            callback.onPictureTakenInternal(ref, view.pictureOrientation, emptyList(), false)
        }
    }

    companion object {
        /**
         * Does nothing when captureCallback is null.
         */
        fun notifyImageCaptured(view: GalleroFenriZoView) {
            view.captureCallback?.onImageCaptured()
        }
    }
}
