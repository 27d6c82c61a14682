package io.gallero.sdk.camera

/**
 * Told when a picture is requested, and when a requested picture is cancelled.
 */
interface CameraTakePictureCallback {
    fun onTakePictureRequested()

    fun onTakePictureCancelled()
}
