package io.gallero.example

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.Camera
import android.media.Image
import android.os.Looper
import android.view.SurfaceView
import androidx.camera.core.FlashState
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.TagBundle
import com.commonsware.cwac.camera.CameraController
import io.gallero.sdk.camera.GalleroCameraView
import io.gallero.sdk.ui.camera.CameraXTestApp
import io.gallero.sdk.ui.camera.FakeCamera2
import io.gallero.sdk.ui.camera.GalleroCameraContainerView
import io.gallero.sdk.ui.camera.GalleroCameraXView
import io.gallero.sdk.ui.camera.util.CameraImageUtils
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration

/**
 * Runs [ExampleActivity] under Robolectric and plays the device, as the tests do (src/test: FakeCamera2,
 * LegacyCameraViewTest): CwacCamera is a back camera in ShadowCamera whose preview callback gets NV21 frames of
 * the frame file; CameraX is FakeCamera2's camera in ShadowCameraManager, and the view's analyzer gets YUV_420_888
 * frames of the frame file (at the analysis size). Not a test: run by the Maven profile "example" only,
 *     mvn -B -q -Pexample test -Dexample.args="<Mock|CwacCamera|CameraX> <frame image> <picture image> <screenshot.png>"
 * It runs [PERIODS] frame periods, saves a PNG of the Activity's window and prints what happened
 * (-Dexample.log=1 prints Android's log too).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = CameraXTestApp::class, qualifiers = "w360dp-h640dp-xhdpi")
class ExampleLauncher {

    @Test
    fun run() {
        if (System.getProperty("example.log") != null) ShadowLog.stream = System.out
        val args = System.getProperty("example.args").orEmpty().split(' ').filter { it.isNotEmpty() }
        require(args.size == 4 && args[0] in listOf("Mock", "CwacCamera", "CameraX")) {
            "-Dexample.args=\"<Mock|CwacCamera|CameraX> <frame image> <picture image> <screenshot.png>\", not $args"
        }
        val (camera, frameFile, pictureFile, screenshot) = args.mapIndexed { i, arg -> if (i == 0) arg else File(arg).absolutePath }
        val app = RuntimeEnvironment.getApplication()
        when (camera) {
            "CwacCamera" -> ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
                facing = Camera.CameraInfo.CAMERA_FACING_BACK
                orientation = SENSOR_ORIENTATION
            })
            "CameraX" -> FakeCamera2.install()
        }
        println("example: $camera, frame $frameFile, picture $pictureFile")
        val intent = Intent(app, ExampleActivity::class.java).putExtra(ExampleActivity.EXTRA_CAMERA, camera)
            .putExtra(ExampleActivity.EXTRA_FRAME, frameFile).putExtra(ExampleActivity.EXTRA_PICTURE, pictureFile)
        val controller = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
        val container = controller.get().findViewById<GalleroCameraContainerView>(io.gallero.sdk.camera.R.id.camera_container)
        val image = if (camera == "Mock") null else BitmapFactory.decodeFile(frameFile)
        if (camera != "Mock" && image == null) println("example: cannot decode $frameFile, so no frames")
        var frame: Any? = null // the device's frame, made once

        repeat(PERIODS) { period ->
            if (image != null && period >= WARM_UP_PERIODS) when (val view = container.galleroCameraView) {
                is GalleroCameraView -> view.cameraView.camera?.let { legacy ->
                    if (period == WARM_UP_PERIODS) { // the preview surface comes up
                        shadowOf(view.cameraView.getChildAt(0) as SurfaceView).fakeSurfaceHolder
                            .emitSurfaceChanged(PixelFormat.OPAQUE, view.cameraView.width, view.cameraView.height)
                    } else if (shadowOf(legacy).isPreviewing) {
                        val size = legacy.parameters.previewSize
                        val nv21 = frame as ByteArray? ?: CameraImageUtils.bitmapToNv21(
                            sensorFrame(image, size.width, size.height), size.width, size.height).also { frame = it }
                        shadowOf(legacy).invokePreviewCallback(nv21.copyOf())
                    }
                }
                is GalleroCameraXView -> view.imageAnalysis?.resolutionInfo?.resolution?.let { size ->
                    val yuv = frame as YuvFrame? ?: YuvFrame(size.width, size.height, SENSOR_ORIENTATION,
                        CameraImageUtils.bitmapToNv21(sensorFrame(image, size.width, size.height), size.width, size.height)
                    ).also { frame = it }
                    view.frameAnalyzer.analyze(yuv)
                }
            }
            if (camera == "CwacCamera") shadowOf(CameraController.handler.looper).idle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_PERIOD_MS))
            Thread.sleep(FRAME_PERIOD_MS) // the SDK's own threads run in real time
        }
        if (ShadowToast.shownToastCount() > 0) println("example: toast \"${ShadowToast.getTextOfLatestToast()}\"")

        val window = controller.get().window.decorView
        val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(shot))
        File(screenshot).also { it.parentFile?.mkdirs() }.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("example: window ${shot.width}x${shot.height} saved to $screenshot")
        controller.pause().stop().destroy()
    }

    /** A frame as CameraX hands it to an analyzer: YUV_420_888 whose chroma planes are interleaved as in NV21. */
    private class YuvFrame(private val w: Int, private val h: Int, rotation: Int, nv21: ByteArray) : ImageProxy {
        private val info = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0L, rotation, Matrix(), FlashState.UNKNOWN)
        private val planes = arrayOf(0 to 1, w * h + 1 to 2, w * h to 2).map { (offset, pixelStride) ->
            object : ImageProxy.PlaneProxy {
                override fun getRowStride() = w
                override fun getPixelStride() = pixelStride
                override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(nv21, offset, nv21.size - offset).slice()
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
        const val PERIODS = 20
        const val WARM_UP_PERIODS = 5
        const val FRAME_PERIOD_MS = 100L
        const val SENSOR_ORIENTATION = 90 // FakeCamera2's too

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
    }
}
