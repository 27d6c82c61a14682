package io.gallero.sdk.camera

/**
 * Follows the camera's lifecycle (started and stopped with its lifecycle owner).
 */
interface CameraStateCallback {
    fun onResume()

    fun onPause()
}
