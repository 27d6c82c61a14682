package io.gallero.sdk.geometry

/**
 * Aspect ratio given as width and height, e.g. AspectRatio(3.0, 4.0).
 */
data class AspectRatio(val width: Double, val height: Double)
