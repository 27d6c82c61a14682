package io.gallero.sdk.ui.camera

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.media.Image
import android.util.Size
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraState
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import io.gallero.common.Result
import io.gallero.sdk.base.R
import io.gallero.sdk.camera.BasePictureCallback
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.CameraTakePictureCallback
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.FrameHandler.FrameCroppingMode
import io.gallero.sdk.camera.IFinderCoreMath
import io.gallero.sdk.camera.ZoomRange
import io.gallero.sdk.image.ImageRef
import io.gallero.sdk.ui.camera.FakeCamera2.awaitDone
import io.gallero.sdk.ui.camera.FakeCamera2.idleUntil
import io.gallero.sdk.ui.camera.util.CameraImageUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
@Config(application = CameraXTestApp::class, qualifiers = "w360dp-h640dp-xhdpi")
class GalleroCameraXViewTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: ComponentActivity
    private lateinit var container: GalleroCameraContainerView
    private lateinit var finder: FinderOverlayView
    private val view get() = container.galleroCameraView as GalleroCameraXView
    private val provider get() = ProcessCameraProvider.getInstance(app).get()

    @Before
    fun setUp() {
        FakeCamera2.install()
    }

    @After
    fun tearDown() {
        if (!::activity.isInitialized) return
        ProcessCameraProvider.getInstance(app).awaitDone()
        provider.shutdownAsync().awaitDone()
    }

    /**
     * The app's screen: the container (CameraX by default) with a finder overlay, in a started Activity.
     * With [open], the preview gets its surface and the camera opens (LEGACY graphics only: NATIVE makes no
     * valid Surface of a SurfaceTexture); else the view only binds.
     */
    private fun attach(
        open: Boolean = false,
        makeFinder: (ComponentActivity) -> FinderOverlayView = { FinderOverlayView(it, null) },
        configure: GalleroCameraXView.() -> Unit = {}
    ) {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        container = GalleroCameraContainerView(activity, Robolectric.buildAttributeSet().build())
        finder = makeFinder(activity).apply { id = R.id.finder_overlay }
        container.addView(finder, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        view.configure()
        activity.setContentView(container)
        val previewView = view.findViewById<PreviewView>(R.id.camera_preview_view)!!
        assertTrue(idleUntil { view.camera != null && previewView.getChildAt(0) is TextureView })
        if (!open) return
        // no hardware rendering here: the preview's TextureView gets its SurfaceTexture from the test
        (previewView.getChildAt(0) as TextureView).let {
            it.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), it.width, it.height)
        }
        assertTrue(idleUntil { view.camera?.cameraInfo?.cameraState?.value?.type == CameraState.Type.OPEN })
    }

    private fun rebindAt(width: Int, height: Int) {
        container.layoutParams = FrameLayout.LayoutParams(width, height)
        idleUntil { view.measuredHeight == height }
        view.setPreviewAspectRatio(-1)
        idleUntil { true }
    }

    private val previewSize get() = (finder.finderCoreMath as FinderCoreMath).let { Size(it.initialPreviewWidth, it.initialPreviewHeight) }
    private val analysisSize get() = view.imageAnalysis!!.resolutionInfo!!.resolution
    private val captureSize get() = view.imageCapture!!.resolutionInfo!!.resolution

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun attachingOpensTheCameraWhichTheControlsDrive() {
        attach(open = true) { setPreviewMode(CameraPreviewMode.FIT_IN) }
        assertTrue(provider.isBound(view.imageCapture!!) && provider.isBound(view.imageAnalysis!!))
        val previewView = view.findViewById<PreviewView>(R.id.camera_preview_view)!!
        assertEquals(PreviewView.ScaleType.FIT_CENTER, previewView.scaleType)
        assertEquals(CameraPreviewMode.FIT_IN, (finder.finderCoreMath as FinderCoreMath).initialPreviewMode)

        var cancelled = 0
        var requestedOrTaken = 0
        container.addTakePictureCallback(object : CameraTakePictureCallback {
            override fun onTakePictureRequested() { requestedOrTaken++ }
            override fun onTakePictureCancelled() { cancelled++ }
        })
        container.addPictureCallback(object : BasePictureCallback {
            override fun onPictureTakenInternal(image: ImageRef, imageOrientation: Int, finderRect: List<PointF>, capturedAutomatically: Boolean) {
                requestedOrTaken++
            }
        })
        container.takePicture(false)
        container.takePicture(true)
        idleUntil(500) { false }
        assertEquals(2, cancelled) // the licence is refused
        assertEquals(0, requestedOrTaken)

        for (range in listOf(ZoomRange(0.1f, 2f), ZoomRange(1f, 101f), ZoomRange(3f, 2f))) {
            assertTrue(container.setPhysicalZoomRange(range) is Result.InvalidArgumentError)
        }
        val camera = view.camera!!
        fun zoomTo(set: () -> Unit): Float {
            set()
            idleUntil(500) { false }
            return camera.cameraInfo.zoomState.value!!.zoomRatio
        }
        assertTrue(container.setPhysicalZoomRange(ZoomRange(0.2f, 100f)) is Result.Success)
        assertEquals(4f, zoomTo { container.setPhysicalZoom(10f) }) // the camera's max
        assertEquals(1f, zoomTo { container.setPhysicalZoom(0.5f) }) // the camera's min
        assertTrue(container.setPhysicalZoomRange(ZoomRange(1f, 2f)) is Result.Success)
        assertEquals(2f, zoomTo { container.setPhysicalZoom(3f) }) // the range's max
        var pinched = 0f
        view.pinchToZoomListener = GalleroCameraXView.PinchToZoomCallback { pinched = it }
        zoomTo { container.setPhysicalZoom(1f) }
        val pinch = GalleroCameraXViewPinchGestureListener(view)
        assertEquals(1.5f, zoomTo { pinch.onScale(Pinch(1.5f, pinch)) })
        assertEquals(2f, zoomTo { pinch.onScale(Pinch(3f, pinch)) })
        assertEquals(2f, pinched)

        container.lockToPortrait(false)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)
        container.lockToLandscape(true)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        container.unlockOrientation()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)

        val analysis = view.imageAnalysis!!
        view.freezePreview()
        idleUntil { true }
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.frozen_preview_overlay_view)!!.visibility)
        view.unfreezePreview()
        idleUntil { true }
        assertNotSame(analysis, view.imageAnalysis)
        assertTrue(provider.isBound(view.imageAnalysis!!) && provider.isBound(view.imageCapture!!))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun aZoomFinderOverTheCameraResizesItsFinderAndZoomsTheCamera() {
        attach(open = true, makeFinder = { ZoomFinderOverlayView(it, null) })
        val overlay = finder as ZoomFinderOverlayView
        fun zoomTo(level: Float): List<Number> {
            overlay.zoomLevel = level
            idleUntil(500) { false }
            return listOf(overlay.width - overlay.overlayLeftPadding - overlay.overlayRightPadding,
                overlay.height - overlay.overlayTopPadding - overlay.overlayBottomPadding,
                view.camera!!.cameraInfo.zoomState.value!!.zoomRatio)
        }
        // the finder is 100 px high at zoom 1, six times as wide; the view is 720 px wide
        assertEquals(listOf(660, 110, 1.1f), zoomTo(1.1f))
        // clamped to 100: refitted to the width less the 16 dp (32 px) min paddings, 656 px, and about a sixth
        // of that high (centring rounds the height); the camera's max zoom is 4
        assertEquals(listOf(656, 110, 4f), zoomTo(500f))
        assertEquals(listOf(600, 100, 1f), zoomTo(0f))
    }

    @Test
    fun framesReachFullAndCroppedHandlersAndATapFocuses() {
        attach()
        view.findViewById<PreviewView>(R.id.camera_preview_view)!!
            .dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 200f, 300f, 0))
        assertEquals(Color.WHITE, view.pixel(275, 300)) // the focus circle, 75 px around the tap
        assertEquals(0, view.pixel(200, 300))
        // focus-and-metering started: its result colours the circle (red: the fake camera has no metering regions)
        assertTrue(idleUntil(8000) { view.pixel(275, 300) == activity.getColor(android.R.color.holo_red_light) })

        val full = Recorder(FrameCroppingMode.FullFrame)
        val crop = Recorder(FrameCroppingMode.CropToFinder)
        container.addFrameHandler(full)
        container.addFrameHandler(crop)
        val first = FakeFrame(90)
        val second = FakeFrame(90)
        crop.onFrame = { view.frameAnalyzer.analyze(second) } // arrives while the first is analysed
        view.frameAnalyzer.analyze(first)
        crop.onFrame = {}
        assertEquals(1, first.closed)
        assertEquals(1, second.closed)
        assertEquals(1, full.frames.size)
        assertEquals(1, crop.frames.size)

        val frame = full.frames[0]
        assertEquals(listOf(64, 48, 90, 16, 64), listOf(frame.width, frame.height, frame.frameOrientation, frame.finderInnerThresholdPx, frame.finderOuterThresholdPx))
        assertFalse(frame.analyzerFrameMirrored)
        val fullBitmap = full.bitmaps[0]
        assertEquals("48x64 BRWG", fullBitmap.describe()) // the picture turned by 90 degrees clockwise
        val finderRect = crop.frames[0].finderRect!!
        assertTrue(Rect(0, 0, 48, 64).contains(finderRect) && finderRect != Rect(0, 0, 48, 64))
        val cropped = crop.bitmaps[0]
        assertEquals(Size(finderRect.width(), finderRect.height()), Size(cropped.width, cropped.height))
        for ((x, y) in listOf(0 to 0, cropped.width - 1 to cropped.height - 1)) {
            assertEquals(fullBitmap.getPixel(finderRect.left + x, finderRect.top + y), cropped.getPixel(x, y))
        }
        assertTrue(full.frames[0].frame.info() is Result.Failure && crop.frames[0].frame.info() is Result.Failure)

        // with no full-frame handler, a padding past the frame's edges can't be cut out: that handler gets the open full frame
        container.removeFrameHandler(full)
        val padded = Recorder(FrameCroppingMode.CropWithPadding(100))
        container.addFrameHandler(padded)
        view.frameAnalyzer.analyze(FakeFrame(90))
        assertEquals("48x64 BRWG", padded.bitmaps[0].describe())
        container.addFrameHandler(full)

        view.mirrorAnalyzerFrame = true
        view.frameAnalyzer.analyze(FakeFrame(90))
        assertEquals(270, full.frames[1].frameOrientation)
        assertTrue(full.frames[1].analyzerFrameMirrored)
        assertEquals("48x64 RBGW", full.bitmaps[1].describe()) // the upright picture mirrored left to right

        // the finder moved out of the frame: the frame is dropped
        finder.layoutParams = FrameLayout.LayoutParams(container.width, container.height).apply { leftMargin = 3 * container.width }
        idleUntil { finder.left == 3 * container.width }
        val outside = FakeFrame(90)
        view.frameAnalyzer.analyze(outside)
        assertEquals(1, outside.closed)
        assertEquals(2, full.frames.size)
    }

    @Test
    fun resolutionsFollowTheViewSizeLimitsAndAspectRatio() {
        attach()
        fun sizes() = listOf(previewSize, analysisSize, captureSize) // the preview's as the finder gets it: upright
        // 16:9 view: 16:9 sizes; the preview aims at the view's size, analysis (FullHD) and capture (4K) at their limits
        rebindAt(720, 1280)
        assertEquals(listOf(Size(720, 1280), Size(1920, 1080), Size(1920, 1080)), sizes())
        view.setAnalyzerFrameResolutionLimit(GalleroCameraXView.UseCaseResolutionSize.HD)
        rebindAt(720, 1280)
        assertEquals(Size(1280, 720), analysisSize)
        // 4:3 view (below 5:3): 4:3 sizes
        rebindAt(720, 960)
        assertEquals(listOf(Size(480, 640), Size(640, 480), Size(640, 480)), sizes())
        // square frames on and a square view: the square size
        view.setSquareFrameSizeEnabled(true)
        rebindAt(720, 720)
        assertEquals(listOf(Size(480, 480), Size(480, 480), Size(480, 480)), sizes())
    }

    @Test
    fun finderRectIsRelativeToTheVisiblePreview() {
        val view = GalleroCameraXView(app)
        FrameLayout(app).addView(view)
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.finderCoreMath = object : IFinderCoreMath {
            override val measuredWidth = 1080
            override val measuredHeight = 1920
            override val overlayLeftPadding = 100
            override val overlayTopPadding = 200
            override val overlayRightPadding = 100
            override val overlayBottomPadding = 300
            override fun setCameraParameters(previewWidth: Int, previewHeight: Int, cameraPreviewMode: CameraPreviewMode) = Unit
            override fun recalculate() = Unit
        }
        // finder (100, 200, 980, 1620); FILL_IN shows the middle 1080 px of a 1440x1920 preview
        assertRect(RectF(280f / 1440, 200f / 1920, 1160f / 1440, 1620f / 1920), view.calculateFinderRectF(1080, 1440, CameraPreviewMode.FILL_IN))
        // FIT_IN shows all of a 1080x1440 preview between 240 px bars: the top is clamped to 0
        assertRect(RectF(100f / 1080, 0f, 980f / 1080, 1380f / 1440), view.calculateFinderRectF(1080, 1440, CameraPreviewMode.FIT_IN))
    }

    private fun assertRect(expected: RectF, actual: RectF?) {
        val a = actual!!
        listOf(expected.left to a.left, expected.top to a.top, expected.right to a.right, expected.bottom to a.bottom)
            .forEach { (e, v) -> assertEquals(e, v, 1e-4f) }
    }

    private fun View.pixel(x: Int, y: Int): Int =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }.getPixel(x, y)

    /** "WxH" and the colours of the four corners (R, G, B, W) in reading order. */
    private fun Bitmap.describe(): String = "${width}x$height " +
        listOf(0 to 0, width - 1 to 0, 0 to height - 1, width - 1 to height - 1).joinToString("") { (x, y) ->
            val c = getPixel(x, y)
            val (r, g, b) = listOf(Color.red(c), Color.green(c), Color.blue(c)).map { it > 200 }
            when { r && g && b -> "W"; r -> "R"; g -> "G"; b -> "B"; else -> "?" }
        }

    private class Recorder(override val frameCroppingMode: FrameCroppingMode) : FrameHandler() {
        val frames = mutableListOf<Frame>()
        val bitmaps = mutableListOf<Bitmap>()
        var onFrame: () -> Unit = {}
        override fun handleFrame(previewFrame: Frame): Boolean {
            frames += previewFrame
            bitmaps += previewFrame.frame.toBitmap().getOrThrow()
            onFrame()
            return false
        }
    }

    private class Pinch(private val factor: Float, listener: ScaleGestureDetector.OnScaleGestureListener) :
        ScaleGestureDetector(RuntimeEnvironment.getApplication(), listener) {
        override fun getScaleFactor() = factor
    }

    /**
     * A 64x48 analysis frame as a device gives it (YUV_420_888, chroma interleaved as NV21) of a
     * picture with red, green, blue and white quarters (top left, top right, bottom left, bottom right).
     */
    private class FakeFrame(private val rotation: Int) : ImageProxy {
        var closed = 0
        private val nv21 = CameraImageUtils.bitmapToNv21(
            Bitmap.createBitmap(IntArray(W * H) { i ->
                val right = i % W >= W / 2
                if (i / W < H / 2) (if (right) Color.GREEN else Color.RED) else (if (right) Color.WHITE else Color.BLUE)
            }, W, H, Bitmap.Config.ARGB_8888),
            W, H
        )
        private val planes = arrayOf(plane(0, 1), plane(W * H + 1, 2), plane(W * H, 2))

        private fun plane(offset: Int, pixelStride: Int) = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = W
            override fun getPixelStride() = pixelStride
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(nv21, offset, nv21.size - offset).slice()
        }

        override fun close() { closed++ }
        override fun getCropRect() = Rect(0, 0, W, H)
        override fun setCropRect(rect: Rect?) = Unit
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = W
        override fun getHeight() = H
        override fun getPlanes() = planes
        override fun getImage(): Image? = null
        override fun getImageInfo(): ImageInfo = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            override fun getRotationDegrees() = rotation
            override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
        }

        companion object {
            const val W = 64
            const val H = 48
        }
    }
}
