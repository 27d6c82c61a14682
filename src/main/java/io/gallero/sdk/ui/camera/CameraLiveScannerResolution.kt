package io.gallero.sdk.ui.camera

/**
 * Resolution of the frames handed to the live scanner (frame handlers).
 */
enum class CameraLiveScannerResolution {
    AUTO,
    FULL_HD,
    UHD
}
