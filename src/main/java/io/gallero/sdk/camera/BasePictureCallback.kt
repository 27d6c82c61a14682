package io.gallero.sdk.camera

import android.graphics.PointF
import io.gallero.sdk.image.ImageRef

/**
 * Receives every picture the camera view takes.
 */
interface BasePictureCallback {
    /**
     * @param image the taken picture.
     * @param imageOrientation rotation of the picture in degrees.
     * @param finderRect the finder polygon at capture time (normalized), empty when unknown.
     * @param capturedAutomatically whether the picture was taken by auto-snapping.
     */
    fun onPictureTakenInternal(
        image: ImageRef,
        imageOrientation: Int,
        finderRect: List<PointF>,
        capturedAutomatically: Boolean
    )
}
