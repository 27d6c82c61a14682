package io.gallero.sdk.util

/**
 * Conversions between normalized (0..1) polygon coordinates and image (pixel) coordinates.
 */
object PolygonHelper {

    @JvmStatic
    fun normalizedToImageCoordinates(value: Float, imageSize: Float): Float = value * imageSize

    @JvmStatic
    fun imageToNormalizedCoordinates(value: Float, imageSize: Int): Float = value / imageSize
}
