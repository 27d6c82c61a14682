package io.gallero.sdk.ui.camera.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.RectF
import android.os.Environment
import androidx.camera.core.ImageProxy
import io.gallero.sdk.camera.CameraViewType
import io.gallero.sdk.camera.FrameHandler.FrameCroppingMode
import io.gallero.sdk.camera.GalleroCameraViewConfigurationProvider
import io.gallero.sdk.image.ImageRef
import io.gallero.sdk.image.RawImageLoadOptions
import io.gallero.sdk.imagemanipulation.GalleroSdkImageManipulator
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer

/**
 * CameraImageUtils' conversions and crop rects over the image layer, with real pixels (NATIVE
 * graphics). The picture: left half green on top and red below, right half blue.
 */
@RunWith(RobolectricTestRunner::class)
class CameraImageUtilsTest {

    private val upright = listOf("GGGGBBBB", "GGGGBBBB", "RRRRBBBB", "RRRRBBBB")

    @After
    fun tearDown() = GalleroCameraViewConfigurationProvider.setCameraViewType(CameraViewType.CameraX())

    @Test
    fun frontFrameNv21KeepsColoursWhereTheyBelong() {
        // PreviewFrameDispatcher's front path: bitmap -> bitmapToNv21 -> ImageRef.fromNv21 for the handlers.
        val nv21 = CameraImageUtils.bitmapToNv21(picture(8, 4), 8, 4)
        assertEquals(upright, rows(ImageRef.fromNv21(nv21, 8, 4).toBitmap().getOrThrow()))
        // nv21ToYuv420888 gives the Y plane and U/V pairs (NV12 order).
        val nv12 = ByteBuffer.wrap(CameraImageUtils.nv21ToYuv420888(nv21, 8, 4))
        val u = ByteBuffer.wrap(nv12.array(), 32, 16).slice()
        val v = ByteBuffer.wrap(nv12.array(), 33, 15).slice()
        assertEquals(upright, rows(ImageRef.fromYUV420(nv12, 8, 1, u, 8, 2, v, 8, 2, 8, 4,
            RawImageLoadOptions()).toBitmap().getOrThrow()))
    }

    @Test
    fun paddedYuvPlanesBecomeTheSameNv21() {
        val nv21 = CameraImageUtils.bitmapToNv21(picture(8, 4), 8, 4)
        val image = imageProxy(ImageFormat.YUV_420_888, 8, 4, planes(nv21, 8, 4, rowStride = 16))
        val converted = CameraImageUtils.yuv420888toNv21(image)
        assertArrayEquals(nv21, converted.copyOf(nv21.size))
        assertEquals(upright, rows(ImageRef.fromNv21(converted, 8, 4).toBitmap().getOrThrow()))
    }

    @Test
    fun calculateModifiedRectGivesTheRectThatCropRectCuts() {
        val frame = ImageRef.fromBitmap(picture(40, 20))
        val finder = Rect(16, 8, 24, 14)
        fun crop(mode: FrameCroppingMode): Bitmap? =
            CameraImageUtils.calculateModifiedRect(mode, finder, 40, 20, 0)?.let {
                GalleroSdkImageManipulator.create().cropRect(frame, RectF(it)).getOrThrow().toBitmap().getOrThrow()
            }

        assertEquals(listOf("GGGGBBBB", "GGGGBBBB", "RRRRBBBB", "RRRRBBBB", "RRRRBBBB", "RRRRBBBB"),
            rows(crop(FrameCroppingMode.CropToFinder)!!))
        assertNull(crop(FrameCroppingMode.FullFrame))
        assertEquals(Rect(14, 6, 26, 16), modified(FrameCroppingMode.CropWithPadding(2), finder))
        assertEquals(12 to 10, crop(FrameCroppingMode.CropWithPadding(2))!!.let { it.width to it.height })
        // A square finder gets its padding too.
        assertEquals(Rect(14, 4, 26, 16), modified(FrameCroppingMode.CropWithPadding(2), Rect(16, 6, 24, 14)))
        // Padding beyond the frame is shifted back inside; at 90 degrees the frame is 20 wide, 40 high.
        assertEquals(Rect(0, 0, 12, 10), modified(FrameCroppingMode.CropWithPadding(2), Rect(0, 0, 8, 6)))
        assertEquals(Rect(10, 26, 20, 40), modified(FrameCroppingMode.CropWithPadding(2), Rect(14, 30, 20, 40), 90))
        assertEquals(Rect(16, 7, 24, 15), modified(FrameCroppingMode.SquareToFrameCropping, finder))
        assertEquals(Rect(28, 4, 40, 16), modified(FrameCroppingMode.SquareToFrameCropping, Rect(34, 4, 40, 16)))
    }

    @Test
    fun jpegFrameIsCroppedToItsCropRect() {
        // 64x32: every colour area fills whole 16x16 JPEG blocks, so chroma subsampling mixes none.
        val jpeg = encode(picture(64, 32), Bitmap.CompressFormat.JPEG)
        fun jpegImage(crop: Rect) = imageProxy(ImageFormat.JPEG, 64, 32,
            arrayOf(plane(ByteBuffer.wrap(jpeg).apply { position(limit()) }, 0, 0)), crop)

        assertArrayEquals(jpeg, CameraImageUtils.imageToJpegByteArray(jpegImage(Rect(0, 0, 64, 32))))
        val right = CameraImageUtils.imageToJpegByteArray(jpegImage(Rect(32, 0, 64, 32)))!!
        BitmapFactory.decodeByteArray(right, 0, right.size).let {
            assertEquals(32 to 32, it.width to it.height)
            assertEquals('B', colour(it.getPixel(16, 16)))
        }
        assertNull(CameraImageUtils.imageToJpegByteArray(imageProxy(ImageFormat.RAW10, 64, 32, arrayOf())))
    }

    @Test
    fun savedDebugFramesKeepTheNewestOfTheSequence() {
        GalleroCameraViewConfigurationProvider.setCameraViewType(CameraViewType.CameraX(saveDebugFramesSequenceCount = 2))
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "camera_frames")
        folder.mkdirs()
        File(folder, "100_Old.png").writeText("x")
        File(folder, "200_Newer.png").writeText("x")

        CameraImageUtils.saveFramesSequence(ImageRef.fromBitmap(picture(8, 4)), "Handler")

        assertFalse(File(folder, "100_Old.png").exists())
        assertTrue(File(folder, "200_Newer.png").exists())
        val saved = folder.listFiles()!!.single { it.name.endsWith("_Handler.png") }
        assertEquals(upright, rows(BitmapFactory.decodeFile(saved.path)))
    }

    private fun modified(mode: FrameCroppingMode, finder: Rect, orientation: Int = 0) =
        CameraImageUtils.calculateModifiedRect(mode, finder, 40, 20, orientation)

    private fun picture(width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        for (y in 0 until height) for (x in 0 until width) {
            bitmap.setPixel(x, y, if (x >= width / 2) Color.BLUE else if (y < height / 2) Color.GREEN else Color.RED)
        }
        return bitmap
    }

    private fun colour(pixel: Int): Char {
        val (r, g, b) = Triple(Color.red(pixel), Color.green(pixel), Color.blue(pixel))
        return when {
            r > 200 && g < 60 && b < 60 -> 'R'
            g > 200 && r < 60 && b < 60 -> 'G'
            b > 200 && r < 60 && g < 60 -> 'B'
            else -> '?'
        }
    }

    private fun rows(bitmap: Bitmap) = (0 until bitmap.height).map { y ->
        (0 until bitmap.width).map { x -> colour(bitmap.getPixel(x, y)) }.joinToString("")
    }

    private fun encode(bitmap: Bitmap, format: Bitmap.CompressFormat) =
        ByteArrayOutputStream().also { bitmap.compress(format, 100, it) }.toByteArray()

    /** Y, U, V planes as a device gives them: padded rows, U and V interleaved (pixel stride 2). */
    private fun planes(nv21: ByteArray, width: Int, height: Int, rowStride: Int): Array<ImageProxy.PlaneProxy> {
        val y = ByteArray(rowStride * (height - 1) + width)
        val vu = ByteArray(rowStride * (height / 2 - 1) + width)
        for (row in 0 until height) System.arraycopy(nv21, row * width, y, row * rowStride, width)
        for (row in 0 until height / 2) System.arraycopy(nv21, width * height + row * width, vu, row * rowStride, width)
        return arrayOf(
            plane(ByteBuffer.wrap(y), rowStride, 1),
            plane(ByteBuffer.wrap(vu, 1, vu.size - 1).slice(), rowStride, 2),
            plane(ByteBuffer.wrap(vu, 0, vu.size - 1).slice(), rowStride, 2)
        )
    }

    private fun plane(buffer: ByteBuffer, rowStride: Int, pixelStride: Int) = object : ImageProxy.PlaneProxy {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer() = buffer
    }

    private fun imageProxy(format: Int, width: Int, height: Int, planes: Array<ImageProxy.PlaneProxy>,
                           crop: Rect = Rect(0, 0, width, height)) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, method, _ ->
            when (method.name) {
                "getFormat" -> format
                "getWidth" -> width
                "getHeight" -> height
                "getPlanes" -> planes
                "getCropRect" -> crop
                else -> null
            }
        } as ImageProxy
}
