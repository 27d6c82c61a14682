package io.gallero.sdk.util.snap

import android.hardware.Camera
import kotlin.math.abs

/**
 * Size and focus helpers over the legacy Camera.Parameters.
 */
@Suppress("DEPRECATION")
object Utils {

    /** Largest supported picture size, by area. */
    @JvmStatic
    fun getLargestPictureSize(parameters: Camera.Parameters): Camera.Size =
        parameters.supportedPictureSizes.maxByOrNull { it.width.toLong() * it.height }
            ?: parameters.pictureSize

    /**
     * Largest size (by area) whose width/height matches [aspectRatio]; when none matches, the
     * largest of those with the closest aspect ratio.
     */
    @JvmStatic
    fun getLargestSizeWithAspectRatioMatch(sizes: List<Camera.Size>, aspectRatio: Double): Camera.Size {
        val difference = { size: Camera.Size -> abs(size.width.toDouble() / size.height - aspectRatio) }
        val closest = sizes.minOf(difference).coerceAtLeast(ASPECT_RATIO_TOLERANCE)
        return sizes.filter { difference(it) <= closest }.maxBy { it.width.toLong() * it.height }
    }

    @JvmStatic
    fun enableAutoFocus(parameters: Camera.Parameters) {
        if (parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_AUTO) == true) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
        }
    }

    @JvmStatic
    fun enableContinuousFocus(parameters: Camera.Parameters) {
        if (parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        }
    }

    private const val ASPECT_RATIO_TOLERANCE = 0.01
}
