package io.gallero.sdk.camera

import android.graphics.PointF
import io.gallero.sdk.image.ImageRef

/**
 * Picture callback that receives the image with its [CaptureInfo].
 */
interface PictureCallback : BasePictureCallback {

    fun onPictureTaken(image: ImageRef, captureInfo: CaptureInfo)

    override fun onPictureTakenInternal(
        image: ImageRef,
        imageOrientation: Int,
        finderRect: List<PointF>,
        capturedAutomatically: Boolean
    ) {
        onPictureTaken(image, CaptureInfo(imageOrientation, finderRect, capturedAutomatically))
    }
}
