package io.gallero.sdk.ui.camera.util

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Environment
import android.util.Log
import android.util.Rational
import android.util.Size

import androidx.camera.core.ImageProxy

import io.gallero.sdk.camera.CameraViewType
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.GalleroCameraViewConfigurationProvider
import io.gallero.sdk.exceptions.camera.CodecFailedException
import io.gallero.sdk.image.ImageRef
import io.gallero.sdk.image.SaveImageOptions
import io.gallero.sdk.util.ImageUtils
import io.gallero.tools.utils.kotlin.isEven

import java.io.ByteArrayOutputStream
import java.io.File

import kotlin.math.min

object CameraImageUtils {


    /**
     * Converts image to JPEG byte array based on supported image formats:
     * [ImageFormat.YUV_420_888], [ImageFormat.JPEG]
     */
    @JvmStatic
    fun imageToJpegByteArray(image: ImageProxy): ByteArray? {
        return when (image.format) {
            ImageFormat.YUV_420_888 -> {
                val nv21 = yuv420888toNv21(image)
                // Crop only when the crop rect differs in size from the full frame, so uncropped
                // frames skip the rect.
                val needsCrop = (
                        Size(image.width, image.height)
                                != Size(image.cropRect.width(), image.cropRect.height()))
                nv21ToJpeg(
                    nv21,
                    image.width,
                    image.height,
                    if (needsCrop) image.cropRect else null
                )
            }
            ImageFormat.JPEG -> {
                val buffer = image.planes[0].buffer
                // Rewind so the whole buffer is copied even if it was read before.
                buffer.rewind()
                val bytes = ByteArray(buffer.capacity())
                buffer.get(bytes)
                val initialResolution = Size(image.width, image.height)
                val croppedResolution = Size(image.cropRect.width(), image.cropRect.height())
                if (croppedResolution != initialResolution) {
                    ImageUtils.cropByteArray(bytes, image.cropRect)
                } else
                    bytes
            }
            else -> {
                Log.w("CameraImageUtils", "Unrecognized image format: ${image.format}")
                null
            }
        }
    }

    fun inverseRational(rational: Rational): Rational {
        return Rational(rational.denominator, rational.numerator)
    }

    @JvmStatic
    fun rotate(rational: Rational, rotation: Int): Rational {
        return when (rotation) {
            90,
            270,
            -> {
                inverseRational(rational)
            }
            else -> {
                rational
            }
        }
    }

    @JvmStatic
    fun nv21ToJpeg(nv21: ByteArray, width: Int, height: Int, cropRect: Rect? = null): ByteArray {
        val out = ByteArrayOutputStream()
        val yuv = YuvImage(nv21, ImageFormat.NV21, width, height, null)
        val rect = cropRect ?: Rect(0, 0, width, height)
        // Quality 100; a false return from compressToJpeg is raised as an encode failure instead
        // of returning partial bytes.
        if (yuv.compressToJpeg(rect, 100, out)) {
            return out.toByteArray()
        } else {
            throw CodecFailedException(
                "YuvImage failed to encode jpeg.",
                CodecFailedException.FailureType.ENCODE_FAILED
            )
        }
    }

    @JvmStatic
    fun bitmapToNv21(src: Bitmap, width: Int, height: Int): ByteArray {
        // Odd sizes would leave the 2x2 chroma blocks incomplete and the buffer size
        // width*height*3/2 would not match.
        check(width.isEven() && height.isEven()) { "bitmapToNv21 needs even width and height of image!" }
        if (src.width < width || src.height < height) throw CodecFailedException("Invalid source Bitmap image!")
        val argb = IntArray(width * height)
        src.getPixels(argb, 0, width, 0, 0, width, height)
        // For 4x2, 8 Y bytes plus 4 VU bytes gives 12.
        val yuv = ByteArray(width * height * 3 / 2)
        var y: Int
        var u: Int
        var v: Int
        var yIndex = 0
        var uvIndex = width * height
        var r: Int
        var g: Int
        var b: Int
        var i = 0
        for (j in 0 until height) {
            for (k in 0 until width) {
                r = (argb[i] and 0xff0000) shr 16
                g = (argb[i] and 0xff00) shr 8
                b = (argb[i] and 0xff) shr 0
                // well known RGB to YUV algorithm
                y = ((66 * r + 129 * g + 25 * b + 128) shr 8) + 16
                u = ((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128
                v = ((112 * r - 94 * g - 18 * b + 128) shr 8) + 128
                // NV21 has a plane of Y and interleaved planes of VU each sampled by a factor of 2
                // meaning for every 4 Y pixels there are 1 V and 1 U.  Note the sampling is every
                //  other pixel AND every other scan line.
                yuv[yIndex++] = ((if (y < 0) 0 else if (y > 255) 255 else y).toByte())
                // Chroma is sampled on even rows and even running pixel indices, giving one VU
                // pair per 2x2 block; the size guard keeps both writes inside the array.
                if (j % 2 == 0 && i % 2 == 0 && uvIndex < yuv.size - 1) {
                    yuv[uvIndex++] = ((if (v < 0) 0 else if (v > 255) 255 else v).toByte())
                    yuv[uvIndex++] = ((if (u < 0) 0 else if (u > 255) 255 else u).toByte())
                }
                i++
            }
        }
        return yuv
    }


    /**
     * Converts YUV420 888 image from CameraX API to a YUV NV21 format.
     * This algorithm will remove every padding from the Y U V planes of the image
     * and create one complete byte array
     */
    @JvmStatic
    fun yuv420888toNv21(image: ImageProxy): ByteArray {
        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]

        val yBuffer = yPlane.buffer
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer

        // Rewind the buffers before copying data from them
        yBuffer.rewind()
        uBuffer.rewind()
        vBuffer.rewind()

        val ySize = yBuffer.remaining()
        // Y bytes plus width*height/2 for the interleaved VU pairs; for 640x480 with an unpadded Y
        // plane that is 307200 + 153600 = 460800.
        var result = ByteArray(image.height * image.width / 2 + ySize)

        var outputOffset = 0
        for (row in 0 until image.height) {
            yBuffer.get(result, outputOffset, image.width)
            outputOffset += image.width
            // Skips the row padding: moves to the start of the next row, clamped to ySize because
            // the last row may be shorter than rowStride.
            val filled = yBuffer.position() - image.width
            yBuffer.position(min(ySize, filled + yPlane.rowStride))
        }

        val chromaHeight = image.height / 2
        val chromaWidth = image.width / 2
        val vRowStride = vPlane.rowStride
        val uRowStride = uPlane.rowStride
        val vPixelStride = vPlane.pixelStride
        val uPixelStride = uPlane.pixelStride

        // One row buffer per chroma plane; a read may be shorter than rowStride on the final row,
        // so reads are clamped to what remains.
        val vArray = ByteArray(vRowStride)
        val uArray = ByteArray(uRowStride)

        for (row in 0 until chromaHeight) {
            val vRemaining = vBuffer.remaining()
            vBuffer.get(vArray, 0, min(vRowStride, vRemaining))

            val uRemaining = uBuffer.remaining()
            uBuffer.get(uArray, 0, min(uRowStride, uRemaining))

            var vOffset = 0
            var uOffset = 0
            for (col in 0 until chromaWidth) {
                // NV21 stores V before U for each pair, so V is written first.
                result[outputOffset++] = vArray[vOffset]
                result[outputOffset++] = uArray[uOffset]

                // The pixel stride steps over interleaving in the source plane, for example 2 when
                // U and V share one buffer.
                vOffset += vPixelStride
                uOffset += uPixelStride
            }
        }

        return result
    }

    /**
     * Copies the Y plane of an NV21 byte array unchanged and swaps the bytes
     * of every interleaved V/U pair that follows it.
     */
    @JvmStatic
    fun nv21ToYuv420888(nv21: ByteArray, width: Int, height: Int): ByteArray {
        val finalArray = ByteArray(width * height * 3 / 2)
        val ySize = width * height
        // Number of V/U byte pairs after the Y plane
        val chromaPairCount = ySize / 4

        // Copy Y data
        System.arraycopy(nv21, 0, finalArray, 0, ySize)

        // Copy V and U data
        for (i in 0 until chromaPairCount) {
            val originIndex = ySize + i * 2
            finalArray[originIndex + 1] = nv21[originIndex]
            // Swapping each pair turns VU order into UV order; the result is still one interleaved
            // plane, not separate planes.
            finalArray[originIndex]     = nv21[originIndex + 1]
        }

        return finalArray
    }

        /**
     * Calculates the finder rect with the given padding.
     */
    fun calculateFinderRectWithPadding(width: Int,
                                       height: Int,
                                       changeOrientation: Boolean,
                                       origRect: Rect, padding: Int): Rect {

        var newRect = Rect(
            origRect.left - padding, origRect.top - padding,
            origRect.right + padding, origRect.bottom + padding
        )

        val boundingHeight = when {
            // When the orientation is rotated the image axes are swapped, so the bounds come from
            // the opposite dimension.
            changeOrientation -> width
            else -> height
        }
        val boundingWidth = when {
            changeOrientation -> height
            else -> width
        }

        // Check if ARect is inside AContainer, if it is you are good!
        if (newRect.left >= 0 && newRect.top >= 0 && newRect.right <= boundingWidth && newRect.bottom <= boundingHeight) {
            return newRect
        }
        // If ARect is outside AContainer, I need to see how much is it outside
        var t = 0
        var b = 0
        var l = 0
        var r = 0

        // Each overflow amount is how far that edge sticks out of the bounds.
        if (newRect.left < 0) l = Math.abs(newRect.left)
        if (newRect.top < 0) t = Math.abs(newRect.top)
        if (newRect.right > boundingWidth) r = newRect.right - boundingWidth
        if (newRect.bottom > boundingHeight) b = newRect.bottom - boundingHeight

        // I take all 4 deltas, and apply them so it fits inside AContainer!
        newRect =
            Rect(newRect.left + l - r, newRect.top + t - b, newRect.right - r + l, newRect.bottom - b + t)
        return newRect
    }

    /**
     * Calculates a square Rect based on the given original Rect.
     */
    fun calculateSquareRect(width: Int,
                            height: Int,
                            changeOrientation: Boolean,
                            origRect: Rect,): Rect {

        // If width equals to height, it means the finder is already square and we return it safely
        if (origRect.width() == origRect.height()) return origRect

        // Side is the larger rect dimension, capped at the smaller image dimension; a 200x100 rect
        // in a 640x150 image gives 150.
        val squareSide = origRect.height().coerceAtLeast(origRect.width())
            .coerceAtMost(width.coerceAtMost(height))
        // Integer halving makes an odd side one pixel shorter, so 151 gives a 150-pixel square.
        val halfSide = squareSide / 2
        val centerX = origRect.centerX()
        val centerY = origRect.centerY()
        var squareRect = Rect(centerX - halfSide, centerY - halfSide, centerX + halfSide, centerY + halfSide)

        val boundingHeight = when {
            changeOrientation -> width
            else -> height
        }
        val boundingWidth = when {
            changeOrientation -> height
            else -> width
        }

        // Check if squareRect is inside AContainer, if it is you are good!
        if (squareRect.left >= 0 && squareRect.top >= 0 && squareRect.right <= boundingWidth && squareRect.bottom <= boundingHeight) {
            return squareRect
        }
        // If squareRect is outside AContainer, I need to see how much is it outside
        var t = 0
        var b = 0
        var l = 0
        var r = 0

        if (squareRect.left < 0) l = Math.abs(squareRect.left)
        if (squareRect.top < 0) t = Math.abs(squareRect.top)
        if (squareRect.right > boundingWidth) r = squareRect.right - boundingWidth
        if (squareRect.bottom > boundingHeight) b = squareRect.bottom - boundingHeight

        // I take all 4 deltas, and apply them so it fits inside AContainer!
        squareRect = Rect(
            squareRect.left + l - r,
            squareRect.top + t - b,
            squareRect.right - r + l,
            squareRect.bottom - b + t)
        return squareRect
    }

    fun calculateModifiedRect(frameCroppingMode: FrameHandler.FrameCroppingMode,
                              finderRect: Rect,
                              imageWidth: Int,
                              imageHeight: Int,
                              imageOrientation: Int,): Rect? {
        return when(frameCroppingMode) {
            is FrameHandler.FrameCroppingMode.CropToFinder -> finderRect
            is FrameHandler.FrameCroppingMode.CropWithPadding -> {
                calculateFinderRectWithPadding(
                    imageWidth,
                    imageHeight,
                    listOf(90, 270).contains(imageOrientation),
                    finderRect,
                    frameCroppingMode.padding
                )
            }
            is FrameHandler.FrameCroppingMode.FullFrame -> null
            is FrameHandler.FrameCroppingMode.SquareToFrameCropping -> {
                calculateSquareRect(
                    imageWidth,
                    imageHeight,
                    listOf(90, 270).contains(imageOrientation),
                    finderRect
                )
            }
        }
    }

    fun saveFramesSequence(frame: ImageRef, frameHandlerName: String) {
        val downloadsPublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val frameFolder = File(downloadsPublicDirectory, "camera_frames")
        if (!frameFolder.exists()) frameFolder.mkdirs()
        // Falls back to default CameraX settings when another view type is configured.
        val cameraXConfig = GalleroCameraViewConfigurationProvider.getCameraViewType() as? CameraViewType.CameraX ?: CameraViewType.CameraX()

        // Once the folder holds exactly the configured count, the file with the oldest timestamp
        // prefix is deleted before the next frame is saved; names without a numeric prefix are
        // deleted last.
        frameFolder.listFiles()?.takeIf { it.size == cameraXConfig.saveDebugFramesSequenceCount }?.minByOrNull {
            it.name.substringBefore("_").toLongOrNull() ?: Long.MAX_VALUE
        }?.delete()

        frame.saveImage("${frameFolder}/${System.currentTimeMillis()}_${frameHandlerName}.png", SaveImageOptions())
    }

}
