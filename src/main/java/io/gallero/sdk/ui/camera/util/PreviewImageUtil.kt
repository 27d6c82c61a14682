package io.gallero.sdk.ui.camera.util

import android.graphics.Bitmap
import io.gallero.sdk.image.ImageRef
import io.gallero.sdk.image.RawImageLoadOptions
import io.gallero.sdk.util.ImageUtils

object PreviewImageUtil {

    /** An NV21 preview frame as an ARGB bitmap, turned clockwise by [rotation] degrees. */
    @JvmStatic
    fun convertNV21ToBitmap(nv21: ByteArray, width: Int, height: Int, rotation: Int): Bitmap =
        ImageRef.nv21ToBitmap(nv21, width, height, RawImageLoadOptions(rotationOnLoad = ImageUtils.toImageRotation(rotation)))
}
