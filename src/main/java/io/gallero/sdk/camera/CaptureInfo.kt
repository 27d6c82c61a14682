package io.gallero.sdk.camera

import android.graphics.PointF

/**
 * What is known about a taken picture besides its pixels.
 */
data class CaptureInfo(
    /** Rotation of the picture in degrees. */
    val imageOrientation: Int,
    /** The finder polygon at capture time (normalized), empty when unknown. */
    val finderRect: List<PointF> = emptyList(),
    /** Whether the picture was taken by auto-snapping. */
    val capturedAutomatically: Boolean = false
)
