package io.gallero.sdk.camera

/**
 * The camera to use.
 */
enum class CameraModule {
    BACK,
    FRONT
}
