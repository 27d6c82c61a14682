/*
 * On each capture, plays the view's snap flash on the UI thread.
 */
package io.gallero.sdk.camera

internal class SnapFlashCaptureCallback(private val view: GalleroCameraView) : CaptureCallback {
    override fun onImageCaptured() {
        view.post {
            view.snapAnimationView.playSelf()
        }
    }
}
