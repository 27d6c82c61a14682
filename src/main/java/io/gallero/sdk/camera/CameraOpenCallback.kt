package io.gallero.sdk.camera

/**
 * Called once the camera is opened and its preview runs.
 */
interface CameraOpenCallback {
    fun onCameraOpened()

    companion object {
        @JvmField
        val NULL: CameraOpenCallback = object : CameraOpenCallback {
            override fun onCameraOpened() {
                // do nothing
            }
        }
    }
}
