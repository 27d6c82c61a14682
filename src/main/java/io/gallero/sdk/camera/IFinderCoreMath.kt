package io.gallero.sdk.camera

/**
 * Finder layout math: the overlay paddings that place the finder over the visible preview.
 */
interface IFinderCoreMath {
    val measuredWidth: Int
    val measuredHeight: Int
    val overlayLeftPadding: Int
    val overlayTopPadding: Int
    val overlayRightPadding: Int
    val overlayBottomPadding: Int

    /**
     * Sets the preview size and mode and recalculates the paddings.
     */
    fun setCameraParameters(previewWidth: Int, previewHeight: Int, cameraPreviewMode: CameraPreviewMode)

    fun recalculate()
}
