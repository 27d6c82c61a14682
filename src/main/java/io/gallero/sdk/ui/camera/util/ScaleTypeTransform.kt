package io.gallero.sdk.ui.camera.util

import android.content.Context
import android.util.Size
import android.view.Surface
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * Scale math for fitting a preview buffer into a view, as the views apply it to the polygon view.
 */
object ScaleTypeTransform {

    /**
     * Scale along x and y, relative to the view's measured size, of a buffer of [bufferSize] (in
     * view orientation) scaled with its aspect ratio kept until it covers the view (FILL_IN), e.g.
     * a 1440x1920 buffer in a 1080x1920 view gives (1.333, 1.0).
     */
    @JvmStatic
    fun getFillScaleWithBufferAspectRatio(view: View, bufferSize: Size): Pair<Float, Float> =
        scaleWithBufferAspectRatio(view, bufferSize, fill = true)

    /**
     * Like [getFillScaleWithBufferAspectRatio], but the buffer is scaled until it fits inside the
     * view (FIT_IN), e.g. a 1080x1440 buffer in a 1080x1920 view gives (1.0, 0.75).
     */
    @JvmStatic
    fun getFitScaleWithBufferAspectRatio(view: View, bufferSize: Size): Pair<Float, Float> =
        scaleWithBufferAspectRatio(view, bufferSize, fill = false)

    private fun scaleWithBufferAspectRatio(view: View, bufferSize: Size, fill: Boolean): Pair<Float, Float> {
        val viewWidth = view.measuredWidth.toFloat()
        val viewHeight = view.measuredHeight.toFloat()
        // Nothing to scale before layout or without a buffer.
        if (viewWidth == 0f || viewHeight == 0f || bufferSize.width == 0 || bufferSize.height == 0) {
            return Pair(1f, 1f)
        }
        val widthRatio = viewWidth / bufferSize.width
        val heightRatio = viewHeight / bufferSize.height
        val scale = if (fill) max(widthRatio, heightRatio) else min(widthRatio, heightRatio)
        return Pair(bufferSize.width * scale / viewWidth, bufferSize.height * scale / viewHeight)
    }

    /**
     * Whether the device's natural orientation is portrait, from the display size in the current
     * [surfaceRotation] (a Surface.ROTATION_* value).
     */
    @JvmStatic
    fun isNaturalPortrait(context: Context, surfaceRotation: Int): Boolean {
        val metrics = context.resources.displayMetrics
        val rotationDegrees = rotationDegreesFromSurfaceRotation(surfaceRotation)
        return (rotationDegrees == 0 || rotationDegrees == 180) && metrics.widthPixels < metrics.heightPixels ||
            (rotationDegrees == 90 || rotationDegrees == 270) && metrics.widthPixels >= metrics.heightPixels
    }

    /** Degrees of a Surface.ROTATION_* value. */
    @JvmStatic
    fun rotationDegreesFromSurfaceRotation(rotation: Int): Int = when (rotation) {
        Surface.ROTATION_0 -> 0
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> throw IllegalArgumentException("Unsupported surface rotation: $rotation")
    }
}
