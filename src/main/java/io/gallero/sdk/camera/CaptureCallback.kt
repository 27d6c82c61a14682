package io.gallero.sdk.camera

/**
 * Called when the camera has captured an image, before the picture is delivered.
 */
interface CaptureCallback {
    fun onImageCaptured()
}
