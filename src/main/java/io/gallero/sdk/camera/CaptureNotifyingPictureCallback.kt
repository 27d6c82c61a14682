/*
 * Forwards each taken picture to the view's capture callback, if one is set, as a bare capture
 * notice; the image, orientation and finder are dropped.
 */
package io.gallero.sdk.camera

import android.graphics.PointF
import io.gallero.sdk.image.ImageRef

internal class CaptureNotifyingPictureCallback(private val view: GalleroCameraView) : BasePictureCallback {
    override fun onPictureTakenInternal(
        image: ImageRef,
        imageOrientation: Int,
        finderRect: List<PointF>,
        capturedAutomatically: Boolean
    ) {
        view.captureCallback?.onImageCaptured()
    }
}
