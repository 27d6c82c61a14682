package io.gallero.sdk.imagemanipulation

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import io.gallero.common.Result
import io.gallero.sdk.image.ImageRef

/** [ImageManipulator] on android.graphics. */
class GalleroSdkImageManipulator private constructor() : ImageManipulator {

    override fun cropRect(image: ImageRef, rect: RectF): Result<ImageRef> {
        val bitmap = image.bitmap() ?: return image.missing()
        val crop = Rect().also { rect.round(it) }
        return try {
            val cropped = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height())
            // A crop of the whole image may be the same bitmap; the new image gets its own.
            Result.Success(ImageRef(lazyOf(if (cropped === bitmap) bitmap.copy(Bitmap.Config.ARGB_8888, false) else cropped), true))
        } catch (e: IllegalArgumentException) {
            Result.InvalidArgumentError(e.message ?: "Crop rect $rect does not fit the image.")
        }
    }

    companion object {
        @JvmStatic
        fun create(): ImageManipulator = GalleroSdkImageManipulator()
    }
}
