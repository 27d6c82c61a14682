package io.gallero.sdk.ui.camera.mock

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.CameraTakePictureCallback
import io.gallero.sdk.camera.CameraViewType
import io.gallero.sdk.camera.CaptureCallback
import io.gallero.sdk.camera.CaptureInfo
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.FrameHandler.FrameCroppingMode
import io.gallero.sdk.camera.GalleroCameraViewConfigurationProvider
import io.gallero.sdk.camera.IFinderCoreMath
import io.gallero.sdk.camera.MockResourceProvider
import io.gallero.sdk.camera.PictureCallback
import io.gallero.sdk.geometry.AspectRatio
import io.gallero.sdk.image.ImageRef
import io.gallero.sdk.ui.camera.FinderOverlayView
import io.gallero.sdk.ui.camera.GalleroCameraContainerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class GalleroFenriZoViewTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val activity = controller.get()

    @After
    fun tearDown() {
        controller.pause().stop().destroy() // ends the frame loops with the lifecycle scope
        GalleroCameraViewConfigurationProvider.setCameraViewType(CameraViewType.CameraX())
    }

    /** Keeps the last frame (with a copy of its pixels, as the image is closed after delivery). */
    private class Recorder(override val frameCroppingMode: FrameCroppingMode) : FrameHandler() {
        val count = AtomicInteger()
        @Volatile
        var last: Pair<Frame, Bitmap>? = null

        override fun handleFrame(previewFrame: Frame): Boolean {
            last = previewFrame to previewFrame.frame.toBitmap().getOrThrow()
            count.incrementAndGet()
            return false
        }
    }

    private fun jpegBytes(width: Int, height: Int, color: Int, padTo: Int = 0): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        return bytes.copyOf(maxOf(bytes.size, padTo))
    }

    /** Replaces the file at once, as the loop may read it at any time. */
    private fun write(file: File, bytes: ByteArray) = file.also {
        File(tmp.root, "next").apply { writeBytes(bytes) }.renameTo(it)
    }

    private fun start(frame: String?, captured: String? = null, force: Boolean = false) =
        CameraViewType.Mock(object : MockResourceProvider {
            override fun getFrameImagePath() = frame
            override fun getCapturedImagePath() = captured
        }, delayBetweenFramesMs = 20L, forceImageUploadOnSamePath = force).let {
            GalleroCameraViewConfigurationProvider.setCameraViewType(it)
            GalleroCameraContainerView(activity, Robolectric.buildAttributeSet().build())
        }

    private fun show(container: GalleroCameraContainerView, vararg handlers: FrameHandler) {
        handlers.forEach { container.addFrameHandler(it) }
        activity.setContentView(container)
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    private fun waitFrames(recorder: Recorder, frames: Int) =
        (recorder.count.get() + frames).let { target -> waitUntil("$frames frames") { recorder.count.get() >= target } }

    private fun keepIdling(ms: Long) =
        (System.currentTimeMillis() + ms).let { end -> waitUntil("$ms ms") { System.currentTimeMillis() > end } }

    private fun assertColor(expected: Int, actual: Int) = assertTrue(
        "expected ${Integer.toHexString(expected)}, got ${Integer.toHexString(actual)}",
        listOf(Color::red, Color::green, Color::blue).all { abs(it(expected) - it(actual)) < 16 }
    )

    @Test
    fun replaysTheFrameFileToFrameHandlersAndDeliversTheCapturedFile() {
        val frame = write(File(tmp.root, "frame.jpg"), jpegBytes(400, 300, Color.RED))
        val captured = write(File(tmp.root, "captured.jpg"), jpegBytes(240, 320, Color.BLUE))
        val container = start(frame.path, "file://${captured.path}")
        container.addView(FinderOverlayView(activity, null).apply {
            id = io.gallero.sdk.base.R.id.finder_overlay
            setRequiredAspectRatios(listOf(AspectRatio(1.0, 1.0)))
        }, FrameLayout.LayoutParams(-1, -1))
        val opened = AtomicInteger()
        container.setCameraOpenCallback(object : CameraOpenCallback {
            override fun onCameraOpened() { opened.incrementAndGet() }
        })
        val full = Recorder(FrameCroppingMode.FullFrame)
        val crop = Recorder(FrameCroppingMode.CropToFinder)
        show(container, full, crop)

        waitUntil("frames") { full.count.get() > 0 && crop.count.get() > 0 }
        // a frame the loop delivers before the overlay's first layout maps the unmeasured overlay's finder
        waitFrames(crop, 2)
        assertTrue(opened.get() > 0)
        val (fullFrame, fullPixels) = full.last!!
        assertEquals(listOf(400, 300, 400, 300), listOf(fullFrame.width, fullFrame.height, fullPixels.width, fullPixels.height))
        assertColor(Color.RED, fullPixels.getPixel(200, 150))
        // The finder (square, centred) cut out of the frame
        val (cropFrame, cropPixels) = crop.last!!
        val finder = cropFrame.finderRect!!
        assertEquals(finder.width() to finder.height(), cropPixels.width to cropPixels.height)
        assertTrue("$finder", finder.width() in 100..398 && abs(finder.width() - finder.height()) <= 2)
        assertTrue("$finder", abs(finder.left - (400 - finder.right)) <= 2 && finder.top >= 0 && finder.bottom <= 300)

        container.lockToPortrait(true)
        val events = CopyOnWriteArrayList<String>()
        var picture: Pair<Bitmap, CaptureInfo>? = null
        container.addTakePictureCallback(object : CameraTakePictureCallback {
            override fun onTakePictureRequested() { events += "requested" }
            override fun onTakePictureCancelled() { events += "cancelled" }
        })
        container.addPictureCallback(object : PictureCallback {
            override fun onPictureTaken(image: ImageRef, captureInfo: CaptureInfo) {
                picture = image.toBitmap().getOrThrow() to captureInfo
                events += "picture"
            }
        })
        container.setCaptureCallback(object : CaptureCallback {
            override fun onImageCaptured() { events += "captured" }
        })
        container.takePicture(false)
        waitUntil("picture") { events.containsAll(listOf("picture", "captured")) }
        assertEquals(listOf("requested"), events.take(1))
        assertEquals(3, events.size)
        val (pixels, info) = picture!!
        assertEquals(240 to 320, pixels.width to pixels.height)
        assertColor(Color.BLUE, pixels.getPixel(120, 160))
        assertEquals(90, info.imageOrientation)
    }

    @Test
    fun aMissingFrameFileEndsTheLoopWithTheErrorHintAndAToast() {
        val frame = write(File(tmp.root, "frame.jpg"), jpegBytes(40, 30, Color.GREEN))
        val container = start(frame.path)
        val full = Recorder(FrameCroppingMode.FullFrame)
        show(container, full)
        waitFrames(full, 1)

        assertTrue(frame.delete())
        val hint = container.findViewById<TextView>(io.gallero.sdk.camera.R.id.error_hint)!!
        waitUntil("error hint") { hint.visibility == View.VISIBLE }
        assertTrue("${hint.text}", hint.text.contains(frame.absolutePath))
        assertEquals(hint.text.toString(), ShadowToast.getTextOfLatestToast())
        val frames = full.count.get()
        keepIdling(300) // 15 frame periods
        assertEquals(frames, full.count.get())
    }

    @Test
    fun anEmptyOrUnsetFramePathReportsItsOwnError() {
        for (path in listOf("", null)) {
            val container = start(path)
            show(container, Recorder(FrameCroppingMode.FullFrame))
            val hint = container.findViewById<TextView>(io.gallero.sdk.camera.R.id.error_hint)!!
            waitUntil("error hint") { hint.visibility == View.VISIBLE }
            assertEquals("Frame image path is empty. Please set a valid path in the configuration.", hint.text.toString())
            assertEquals(hint.text.toString(), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun reloadsTheFrameOnlyWhenItsFileLengthChangesAndForceImageUploadOnSamePathIsSet() {
        for (force in listOf(false, true)) {
            val frame = write(File(tmp.root, "frame-$force.jpg"), jpegBytes(40, 30, Color.RED, padTo = 20_000))
            val full = Recorder(FrameCroppingMode.FullFrame)
            show(start(frame.path, force = force), full)
            waitFrames(full, 1)

            write(frame, jpegBytes(40, 30, Color.BLUE, padTo = 20_000))
            waitFrames(full, 5)
            assertColor(Color.RED, full.last!!.second.getPixel(20, 15))

            write(frame, jpegBytes(40, 30, Color.BLUE))
            waitFrames(full, 5)
            assertColor(if (force) Color.BLUE else Color.RED, full.last!!.second.getPixel(20, 15))
        }
    }

    @Test
    fun downscaleBitmapLimitsTheLongerSide() {
        val view = GalleroFenriZoView(activity, null, CameraViewType.Mock(object : MockResourceProvider {
            override fun getFrameImagePath() = null
            override fun getCapturedImagePath() = null
        }))
        val fits = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)
        assertSame(fits, view.downscaleBitmap(fits))
        val wide = view.downscaleBitmap(Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888), 1920)
        assertEquals(1920 to 1440, wide.width to wide.height)
        val tall = view.downscaleBitmap(Bitmap.createBitmap(1000, 3000, Bitmap.Config.ARGB_8888), 1920)
        assertEquals(640 to 1920, tall.width to tall.height)
    }

    @Test
    fun dropsTheFrameWhileTheFinderLiesOutsideThePreview() {
        // A wide frame fitted into the portrait view leaves bands above and below it
        val frame = write(File(tmp.root, "frame.jpg"), jpegBytes(800, 100, Color.RED))
        val container = start(frame.path)
        container.setPreviewMode(CameraPreviewMode.FIT_IN)
        val finder = object : IFinderCoreMath {
            @Volatile
            var outside = true
            override val measuredWidth = 0
            override val measuredHeight = 0
            override val overlayLeftPadding = 0
            override val overlayTopPadding = 0
            override val overlayRightPadding = 0
            // outside: the top 10 px of the view, in the band above the frame
            override val overlayBottomPadding get() = if (outside) container.height - 10 else 0
            override fun setCameraParameters(previewWidth: Int, previewHeight: Int, cameraPreviewMode: CameraPreviewMode) {}
            override fun recalculate() {}
        }
        val view = container.galleroCameraView as GalleroFenriZoView
        view.finderCoreMath = finder
        val full = Recorder(FrameCroppingMode.FullFrame)
        val crop = Recorder(FrameCroppingMode.CropToFinder)
        show(container, full, crop)

        waitUntil("frame loaded") { view.frameBitmap != null }
        keepIdling(300) // 15 frame periods
        assertEquals(0 to 0, full.count.get() to crop.count.get())

        finder.outside = false // the whole view: the whole frame
        waitUntil("frames") { full.count.get() > 0 && crop.count.get() > 0 }
        assertEquals(Rect(0, 0, 800, 100), crop.last!!.first.finderRect)
    }
}
