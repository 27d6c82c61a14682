/*
 * Forwards the camera-opened event to the wrapped callback through the container view's message
 * queue, so it never runs inside the caller's own onCameraOpened call.
 */
package io.gallero.sdk.ui.camera

import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.camera.CameraViewType

internal class CameraOpenCallbackDelegate(
    val view: GalleroCameraContainerView,
    val callback: CameraOpenCallback
) : CameraOpenCallback {

    override fun onCameraOpened() {
        when (view.cameraViewType) {
            CameraViewType.CwacCamera -> {
                // CwacCamera views get the event 300 ms later; CameraX and Mock views get it on
                // the next queue pass.
                view.postDelayed({
                    callback.onCameraOpened()
                }, 300)
            }

            is CameraViewType.CameraX, is CameraViewType.Mock -> {
                view.post {
                    callback.onCameraOpened()
                }
            }
        }
    }

}
