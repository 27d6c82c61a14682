package io.gallero.sdk.camera

/**
 * How the preview is scaled into the view: whole preview inside it, or covering it.
 */
enum class CameraPreviewMode {
    FIT_IN,
    FILL_IN
}
