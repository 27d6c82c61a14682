package io.gallero.example

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.Image
import android.os.Looper
import android.util.Size
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.FlashState
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.TagBundle
import io.gallero.sdk.ui.camera.GalleroCameraContainerView
import io.gallero.sdk.ui.camera.GalleroCameraXConfigProvider
import io.gallero.sdk.ui.camera.GalleroCameraXView
import io.gallero.sdk.ui.camera.WeakViewAnalyzer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration

/**
 * Runs [ExampleActivity] under Robolectric, playing the device: a camera registered with Robolectric's shadows
 * (CwacCamera: ShadowCamera, CameraX: ShadowCameraManager) that delivers frames made from the frame file.
 * Not a test: run by the Maven profile "example" only,
 *     mvn -B -q -Pexample test -Dexample.args="<Mock|CwacCamera|CameraX> <frame image> <picture image> <screenshot.png>"
 * It idles the main looper for [PERIODS] frame periods, then saves a PNG of the Activity's window.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleLauncher.App::class, qualifiers = "w360dp-h640dp-xhdpi")
class ExampleLauncher {

    /** CameraX takes its config from the Application (GalleroCameraXConfigProvider). */
    class App : Application(), GalleroCameraXConfigProvider

    @Test
    fun run() {
        if (System.getProperty("example.log") != null) ShadowLog.stream = System.out // the SDK's and Android's log
        val args = System.getProperty("example.args").orEmpty().split(' ').filter { it.isNotEmpty() }
        require(args.size == 4 && args[0] in listOf("Mock", "CwacCamera", "CameraX")) {
            "-Dexample.args=\"<Mock|CwacCamera|CameraX> <frame image> <picture image> <screenshot.png>\", not $args"
        }
        val (camera, frameFile, pictureFile, screenshot) = args
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        when (camera) {
            "CwacCamera" -> ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
                facing = Camera.CameraInfo.CAMERA_FACING_BACK
                orientation = SENSOR_ORIENTATION
            })
            "CameraX" -> addCamera2(app)
        }
        println("example: $camera, frame ${File(frameFile).absolutePath}, picture ${File(pictureFile).absolutePath}")
        val intent = Intent(app, ExampleActivity::class.java)
            .putExtra(ExampleActivity.EXTRA_CAMERA, camera)
            .putExtra(ExampleActivity.EXTRA_FRAME, File(frameFile).absolutePath)
            .putExtra(ExampleActivity.EXTRA_PICTURE, File(pictureFile).absolutePath)
        val controller = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
        val container = controller.get().findViewById<GalleroCameraContainerView>(io.gallero.sdk.camera.R.id.camera_container)
        // the device's frames: the frame file turned to the sensor's orientation, as YUV
        val image = if (camera == "Mock") null else BitmapFactory.decodeFile(frameFile)
        if (image == null && camera != "Mock") println("example: cannot decode $frameFile: no frames")
        var nv21: ByteArray? = null
        var yuvFrame: ImageProxy? = null

        repeat(PERIODS) { period ->
            if (image != null && period >= WARM_UP_PERIODS) {
                when (camera) {
                    "CwacCamera" -> findCamera(container)?.let { legacy ->
                        val size = legacy.parameters.previewSize
                        val bytes = nv21 ?: yuv(sensorFrame(image, size.width, size.height)).let { (y, u, v) ->
                            y + ByteArray(u.size * 2) { if (it % 2 == 0) v[it / 2] else u[it / 2] }
                        }.also { nv21 = it }
                        if (shadowOf(legacy).isPreviewing) shadowOf(legacy).invokePreviewCallback(bytes.copyOf())
                    }
                    "CameraX" -> {
                        val frame = yuvFrame ?: sensorFrame(image, image.height / 2 * 2, image.width / 2 * 2).let {
                            YuvFrame(it.width, it.height, SENSOR_ORIENTATION, yuv(it))
                        }.also { yuvFrame = it }
                        val view = container.galleroCameraView as GalleroCameraXView
                        WeakViewAnalyzer(view).analyze(frame)
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_PERIOD_MS))
            Thread.sleep(FRAME_PERIOD_MS) // the camera's and the SDK's own threads run in real time
        }
        if (ShadowToast.shownToastCount() > 0) println("example: toast \"${ShadowToast.getTextOfLatestToast()}\"")

        val window = controller.get().window.decorView
        val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(shot))
        File(screenshot).absoluteFile.also { it.parentFile?.mkdirs() }.outputStream().use {
            shot.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("example: window ${shot.width}x${shot.height} saved to ${File(screenshot).absolutePath}")
        controller.pause().stop().destroy()
    }

    /** One frame in YUV_420_888 (three planes, no padding) as CameraX hands it to an analyzer. */
    private class YuvFrame(
        private val w: Int,
        private val h: Int,
        rotation: Int,
        yuv: Triple<ByteArray, ByteArray, ByteArray>
    ) : ImageProxy {
        private val info = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0L, rotation, Matrix(), FlashState.UNKNOWN)
        private val planes = arrayOf(yuv.first to w, yuv.second to w / 2, yuv.third to w / 2).map { (bytes, rowStride) ->
            object : ImageProxy.PlaneProxy {
                override fun getRowStride() = rowStride
                override fun getPixelStride() = 1
                override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
            }
        }.toTypedArray<ImageProxy.PlaneProxy>()

        override fun close() {}
        override fun getCropRect() = Rect(0, 0, w, h)
        override fun setCropRect(rect: Rect?) {}
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getPlanes() = planes
        override fun getImageInfo() = info
        override fun getImage(): Image? = null
    }

    private companion object {
        const val PERIODS = 30
        const val WARM_UP_PERIODS = 5
        const val FRAME_PERIOD_MS = 100L
        const val SENSOR_ORIENTATION = 90

        /** One LIMITED back camera in ShadowCameraManager for CameraX's camera2 backend (see BUILD.md). */
        fun addCamera2(context: Context) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
                set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
                set(CameraCharacteristics.SENSOR_ORIENTATION, SENSOR_ORIENTATION)
                set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
                set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                    intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
                set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
                // HAL formats: 0x21 BLOB (JPEG), 0x22 PRIVATE, 0x23 YUV_420_888
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
                    for (format in intArrayOf(0x21, 0x22, 0x23)) {
                        for (size in listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480))) addOutputSize(format, size)
                    }
                }.build())
            }
            shadowOf(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", characteristics)
        }

        /** The opened android.hardware.Camera, from the legacy camera view's fields. */
        fun findCamera(view: View): Camera? {
            generateSequence<Class<*>>(view.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
                .firstOrNull { it.type == Camera::class.java }
                ?.let { field -> field.isAccessible = true; (field.get(view) as Camera?)?.let { return it } }
            return (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findCamera(group.getChildAt(it)) } }
        }

        /** The image as the sensor sees it: turned back by the sensor orientation, scaled to cover width x height. */
        fun sensorFrame(image: Bitmap, width: Int, height: Int): Bitmap {
            val turned = Bitmap.createBitmap(image, 0, 0, image.width, image.height,
                Matrix().apply { postRotate(-SENSOR_ORIENTATION.toFloat()) }, true)
            val scale = maxOf(width / turned.width.toFloat(), height / turned.height.toFloat())
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                Canvas(it).drawBitmap(turned, Matrix().apply {
                    postScale(scale, scale)
                    postTranslate((width - turned.width * scale) / 2, (height - turned.height * scale) / 2)
                }, Paint(Paint.FILTER_BITMAP_FLAG))
            }
        }

        /** BT.601 Y plane and the 2x2-subsampled U and V planes of an even-sized bitmap. */
        fun yuv(bitmap: Bitmap): Triple<ByteArray, ByteArray, ByteArray> {
            val w = bitmap.width
            val h = bitmap.height
            val argb = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
            val y = ByteArray(w * h)
            val u = ByteArray(w * h / 4)
            val v = ByteArray(w * h / 4)
            for (i in argb.indices) {
                val r = argb[i] shr 16 and 0xff
                val g = argb[i] shr 8 and 0xff
                val b = argb[i] and 0xff
                y[i] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                if ((i / w) % 2 == 0 && (i % w) % 2 == 0) {
                    val c = (i / w / 2) * (w / 2) + (i % w) / 2
                    u[c] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                    v[c] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                }
            }
            return Triple(y, u, v)
        }
    }
}
