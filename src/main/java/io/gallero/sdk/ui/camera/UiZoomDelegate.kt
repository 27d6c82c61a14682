package io.gallero.sdk.ui.camera

/**
 * A camera view that follows the zoom level of a zoom finder beside it.
 */
interface UiZoomDelegate {
    fun setUiZoomLevel(zoomLevel: Float)
}
