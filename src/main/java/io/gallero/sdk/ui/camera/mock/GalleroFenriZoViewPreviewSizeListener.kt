package io.gallero.sdk.ui.camera.mock

import android.view.ViewTreeObserver

/**
 * A [ViewTreeObserver.OnGlobalLayoutListener] implementation which waits for the view layout.
 * After that, it retrieves the dimensions of the view which equals the actual preview screen size.
 * After successfully getting the preview size, [onSizeReady] lambda is called for further actions
 */
class GalleroFenriZoViewPreviewSizeListener(
    val view: GalleroFenriZoView,
    val onSizeReady: () -> Unit,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        view.viewWidth = view.measuredWidth
        view.viewHeight = view.measuredHeight

        // A zero size keeps the listener registered, so a later layout pass with a real size can
        // still deliver it; each zero pass reports an error again.
        if (view.viewWidth == 0 || view.viewHeight == 0)
            view.showError("Camera view size is invalid: ${view.viewWidth}x${view.viewHeight}")
        else {
            onSizeReady.invoke()
            // Removed only after success so the callback runs once per valid layout rather than on
            // every later layout pass.
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }
}
