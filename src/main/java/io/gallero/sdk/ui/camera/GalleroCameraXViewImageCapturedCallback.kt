package io.gallero.sdk.ui.camera

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import io.gallero.sdk.image.BufferImageLoadOptions
import io.gallero.sdk.image.BufferLoadMode
import io.gallero.sdk.image.ImageRef

/**
 * Callback for image/picture capturing.
 */
internal class GalleroCameraXViewImageCapturedCallback(private val galleroCameraXView: GalleroCameraXView) :
    ImageCapture.OnImageCapturedCallback() {

    override fun onCaptureSuccess(image: ImageProxy) {
        // Once the IO executor is shut down, no work is queued and no callbacks fire for this
        // capture; the image is still closed to free the capture slot.
        if (galleroCameraXView.ioExecutor.isShutdown) {
            image.close()
            return
        }

        // call CaptureCallback
        galleroCameraXView.post {
            if (galleroCameraXView.snapAnimationEnabled) {
                galleroCameraXView.snapFlashView.playSelf()
            }
            galleroCameraXView.captureCallback?.onImageCaptured()
            galleroCameraXView.logger.d("GalleroCameraXView", "External CaptureCallback (no-param notifier-method) called.")
        }

        galleroCameraXView.ioExecutor.execute {
            // The image is closed as soon as the encoded buffer is wrapped, which frees the
            // capture slot. Loading is lazy, so the pixels are decoded later from a copy of it.
            val imageRef = image.use {
                val buf = it.planes[0].buffer
                ImageRef.fromEncodedBuffer(buf, BufferImageLoadOptions(loadMode = BufferLoadMode.LAZY))
            }

            // Call onPictureTaken for all attached BasePictureCallback's
            galleroCameraXView.pictureCallbacks.forEach {
                // Rotation is read after the ImageProxy has been closed by use above.
                it.onPictureTakenInternal(
                    imageRef,
                    image.imageInfo.rotationDegrees,
                    galleroCameraXView.finderPolygon,
                    capturedAutomatically = galleroCameraXView.capturedAutomatically
                )
            }
            galleroCameraXView.logger.d("GalleroCameraXView", "'onPictureTaken' method for all pictureCallbacks called, image data passed.")
        }
    }

    override fun onError(exception: ImageCaptureException) {
        galleroCameraXView.logger.e("GalleroCameraXView", "Photo capture failed: ${exception.message}")
        galleroCameraXView.logger.logException(exception)
        // Listeners are told the capture was cancelled, so they do not wait for a picture that
        // will never arrive.
        galleroCameraXView.notifyTakePictureCancelled()
    }
}
