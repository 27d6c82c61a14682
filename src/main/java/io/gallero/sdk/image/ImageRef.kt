package io.gallero.sdk.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.gallero.common.Result
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID

/** Size of an image in pixels. */
data class ImageInfo(val width: Int, val height: Int)

/**
 * An image held as a [Bitmap]. [source] gives its pixels (null for the empty image, which has no
 * [uniqueId]); with [recycleOnClose] the bitmap belongs to this image and is recycled by [close].
 */
class ImageRef internal constructor(
    private var source: Lazy<Bitmap?>?,
    private val recycleOnClose: Boolean
) : AutoCloseable {

    /** Tells two images apart; null for the empty image. */
    val uniqueId: String? = source?.let { UUID.randomUUID().toString() }

    internal fun bitmap(): Bitmap? = source?.value

    fun info(): Result<ImageInfo> = bitmap()?.let { Result.Success(ImageInfo(it.width, it.height)) } ?: missing()

    /** A copy of the pixels, still valid after [close]. */
    fun toBitmap(): Result<Bitmap> = bitmap()?.let { Result.Success(it.copy(Bitmap.Config.ARGB_8888, false)) } ?: missing()

    fun saveImage(path: String, options: SaveImageOptions): Result<Unit> {
        val bitmap = bitmap() ?: return missing()
        val format = if (path.endsWith(".png", ignoreCase = true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        return try {
            if (FileOutputStream(path).use { bitmap.compress(format, options.quality, it) }) Result.Success(Unit)
            else Result.IoError("Failed to encode image to $path")
        } catch (e: IOException) {
            Result.IoError(e.message ?: "IO error")
        }
    }

    override fun close() {
        val bitmap = source?.takeIf { it.isInitialized() }?.value
        source = null
        if (recycleOnClose) bitmap?.recycle()
    }

    internal fun missing() = Result.IllegalStateError("Image is empty, closed or could not be decoded.")

    companion object {

        /** Wraps [bitmap] without taking it over: [close] leaves it to its owner. */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap?): ImageRef = ImageRef(bitmap?.let { lazyOf(it) }, false)

        /** Null when the file can't be read or decoded. */
        @JvmStatic
        fun fromPath(path: String, options: PathImageLoadOptions = PathImageLoadOptions()): ImageRef? =
            BitmapFactory.decodeFile(path)?.let { ImageRef(lazyOf(it), true) }

        /** JPEG or PNG bytes, decoded at once. */
        @JvmStatic
        fun fromEncodedBuffer(bytes: ByteArray): ImageRef = fromEncodedBuffer(ByteBuffer.wrap(bytes), BufferImageLoadOptions())

        /** JPEG or PNG bytes from [buffer]'s position to its limit; they are copied, so the buffer may be freed. */
        @JvmStatic
        fun fromEncodedBuffer(buffer: ByteBuffer, options: BufferImageLoadOptions): ImageRef {
            val bytes = ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }
            val decode = { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
            return ImageRef(if (options.loadMode == BufferLoadMode.LAZY) lazy(decode) else lazyOf(decode()), true)
        }

        @JvmStatic
        fun fromNv21(nv21: ByteArray, width: Int, height: Int): ImageRef =
            ImageRef(lazyOf(nv21ToBitmap(nv21, width, height, RawImageLoadOptions())), true)

        @JvmStatic
        fun fromYUV420(
            yBuffer: ByteBuffer, yRowStride: Int, yPixelStride: Int,
            uBuffer: ByteBuffer, uRowStride: Int, uPixelStride: Int,
            vBuffer: ByteBuffer, vRowStride: Int, vPixelStride: Int,
            width: Int, height: Int,
            options: RawImageLoadOptions
        ): ImageRef = ImageRef(lazyOf(yuvToBitmap(
            yBuffer, yRowStride, yPixelStride, uBuffer, uRowStride, uPixelStride,
            vBuffer, vRowStride, vPixelStride, width, height, options)), true)

        /** NV21: the Y plane, then interleaved V/U pairs for each 2x2 block. */
        internal fun nv21ToBitmap(nv21: ByteArray, width: Int, height: Int, options: RawImageLoadOptions): Bitmap {
            val ySize = width * height
            return yuvToBitmap(
                ByteBuffer.wrap(nv21), width, 1,
                ByteBuffer.wrap(nv21, ySize + 1, nv21.size - ySize - 1).slice(), width, 2,
                ByteBuffer.wrap(nv21, ySize, nv21.size - ySize).slice(), width, 2,
                width, height, options)
        }

        // BT.601 YUV to ARGB (the inverse of CameraImageUtils.bitmapToNv21); a TOP_RIGHT origin
        // mirrors each row, then the pixel is put where the clockwise turn takes it.
        private fun yuvToBitmap(
            y: ByteBuffer, yRowStride: Int, yPixelStride: Int,
            u: ByteBuffer, uRowStride: Int, uPixelStride: Int,
            v: ByteBuffer, vRowStride: Int, vPixelStride: Int,
            width: Int, height: Int,
            options: RawImageLoadOptions
        ): Bitmap {
            val rotation = options.rotationOnLoad
            val outWidth = if (rotation.degrees % 180 == 0) width else height
            val outHeight = if (rotation.degrees % 180 == 0) height else width
            val argb = IntArray(width * height)
            for (row in 0 until height) {
                for (col in 0 until width) {
                    val c = (y.get(row * yRowStride + col * yPixelStride).toInt() and 0xff) - 16
                    val d = (u.get(row / 2 * uRowStride + col / 2 * uPixelStride).toInt() and 0xff) - 128
                    val e = (v.get(row / 2 * vRowStride + col / 2 * vPixelStride).toInt() and 0xff) - 128
                    val r = ((298 * c + 409 * e + 128) shr 8).coerceIn(0, 255)
                    val g = ((298 * c - 100 * d - 208 * e + 128) shr 8).coerceIn(0, 255)
                    val b = ((298 * c + 516 * d + 128) shr 8).coerceIn(0, 255)
                    val x = if (options.origin == ImageOrigin.TOP_RIGHT) width - 1 - col else col
                    val index = when (rotation) {
                        ImageRotation.NONE -> row * width + x
                        ImageRotation.CLOCKWISE_90 -> x * outWidth + (height - 1 - row)
                        ImageRotation.CLOCKWISE_180 -> (height - 1 - row) * width + (width - 1 - x)
                        ImageRotation.COUNTERCLOCKWISE_90 -> (width - 1 - x) * outWidth + row
                    }
                    argb[index] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
                }
            }
            return Bitmap.createBitmap(argb, outWidth, outHeight, Bitmap.Config.ARGB_8888)
        }
    }
}
