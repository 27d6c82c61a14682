package io.gallero.sdk.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import io.gallero.sdk.image.ImageRotation
import java.io.ByteArrayOutputStream

object ImageUtils {

    /** Clockwise degrees (any multiple of 90, also negative) as the [ImageRotation] to load with. */
    @JvmStatic
    fun toImageRotation(degrees: Int): ImageRotation = when ((degrees % 360 + 360) % 360) {
        90 -> ImageRotation.CLOCKWISE_90
        180 -> ImageRotation.CLOCKWISE_180
        270 -> ImageRotation.COUNTERCLOCKWISE_90
        else -> ImageRotation.NONE
    }

    /** Cuts [rect] out of a JPEG and encodes it as JPEG again; null when the bytes don't decode. */
    @JvmStatic
    fun cropByteArray(jpeg: ByteArray, rect: Rect): ByteArray? {
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return null
        val cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height())
        return ByteArrayOutputStream().also { cropped.compress(Bitmap.CompressFormat.JPEG, 100, it) }.toByteArray()
    }
}
