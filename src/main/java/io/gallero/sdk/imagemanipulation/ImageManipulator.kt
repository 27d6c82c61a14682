package io.gallero.sdk.imagemanipulation

import android.graphics.RectF
import io.gallero.common.Result
import io.gallero.sdk.image.ImageRef

/** Operations that make new images out of an [ImageRef]. */
interface ImageManipulator {

    /** A new image of the pixels inside [rect] (in pixels of [image]); [image] stays as it is. */
    fun cropRect(image: ImageRef, rect: RectF): Result<ImageRef>
}
