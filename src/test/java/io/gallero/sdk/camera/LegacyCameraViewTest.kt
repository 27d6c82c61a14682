package io.gallero.sdk.camera

import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Camera
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import com.commonsware.cwac.camera.CameraController
import io.gallero.common.Result
import io.gallero.sdk.base.R
import io.gallero.sdk.geometry.AspectRatio
import io.gallero.sdk.ui.camera.FinderOverlayView
import io.gallero.sdk.ui.camera.CustomCameraLifecycleOwner
import io.gallero.sdk.ui.camera.GalleroCameraContainerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The legacy camera (CwacCamera) in a started Activity, over ShadowCamera's one back camera (sensor at 90). */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class LegacyCameraViewTest {

    private lateinit var activityController: ActivityController<ComponentActivity>
    private lateinit var container: GalleroCameraContainerView
    private lateinit var cameraView: CameraView
    private lateinit var camera: Camera
    private lateinit var finder: View

    /** Frames the test's handler got; it waits for [gate], then answers [handled]. */
    private val frames = LinkedBlockingQueue<FrameHandler.Frame>()
    private var handled = false
    private var gate = CountDownLatch(0)

    @After
    fun tearDown() {
        ShadowCamera.clearCameraInfo()
        GalleroCameraViewConfigurationProvider.setCameraViewType(CameraViewType.CameraX())
    }

    /** Runs the camera thread and the main thread until both are idle, [ms] of main-thread time on. */
    private fun settle(ms: Long = 0) = repeat(4) {
        shadowOf(CameraController.handler.looper).idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 4 + 20))
    }

    /** A 480x800 CwacCamera container with a finder over it, started; its surface comes up; a frame handler is attached. */
    private fun start(openCallback: CameraOpenCallback = CameraOpenCallback.NULL, makeFinder: (ComponentActivity) -> View = ::squareFinder) {
        useBackCamera()
        activityController = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = activityController.get()
        container = GalleroCameraContainerView(activity, Robolectric.buildAttributeSet().build())
        finder = makeFinder(activity).apply { id = R.id.finder_overlay }
        container.addView(finder)
        container.setCameraOpenCallback(openCallback)
        container.addFrameHandler(object : FrameHandler() {
            override fun handleFrame(previewFrame: Frame): Boolean {
                frames.add(previewFrame)
                gate.await(10, TimeUnit.SECONDS)
                return handled
            }
        })
        activity.setContentView(FrameLayout(activity).apply { addView(container, FrameLayout.LayoutParams(480, 800)) })
        settle(400)
        cameraView = (container.galleroCameraView as GalleroCameraView).cameraView
        camera = cameraView.camera!!
        shadowOf(cameraView.getChildAt(0) as SurfaceView).fakeSurfaceHolder.emitSurfaceChanged(PixelFormat.OPAQUE, 480, 800)
        settle(100)
    }

    private fun useBackCamera() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK
            orientation = 90
        })
        GalleroCameraViewConfigurationProvider.setCameraViewType(CameraViewType.CwacCamera)
    }

    private fun squareFinder(activity: ComponentActivity): View = FinderOverlayView(activity, null).apply {
        setRequiredAspectRatios(listOf(AspectRatio(1.0, 1.0)))
        setFinderMinPadding(40)
    }

    private fun setZoomRatios() = camera.parameters.apply {
        set("zoom-supported", "true")
        set("max-zoom", "3")
        set("zoom-ratios", "100,150,200,300")
        zoom = 0
    }

    private fun feed(): ByteArray = ByteArray(640 * 480 * 3 / 2).also { shadowOf(camera).invokePreviewCallback(it) }

    /** Waits until the camera got [buffer] back from the dispatcher. */
    private fun awaitReturned(buffer: ByteArray) {
        val deadline = System.currentTimeMillis() + 10_000
        do {
            shadowOf(CameraController.handler.looper).idle()
            if (shadowOf(camera).addedCallbackBuffers.any { it === buffer }) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < deadline)
        throw AssertionError("buffer not returned")
    }

    private fun touch(action: Int, vararg points: Pair<Float, Float>): Boolean {
        val props = Array(points.size) { i -> MotionEvent.PointerProperties().apply { id = i } }
        val coords = Array(points.size) { i -> MotionEvent.PointerCoords().apply { x = points[i].first; y = points[i].second } }
        val t = SystemClock.uptimeMillis()
        return cameraView.onTouchEvent(MotionEvent.obtain(t, t, action, points.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun cwacContainerOpensPreviewsDeliversFramesFocusesZoomsAndReleasesTheCamera() {
        var opened = 0
        start(object : CameraOpenCallback {
            override fun onCameraOpened() {
                opened++
            }
        })

        // ON_START opened the back camera and the preview runs at the largest 4:3 size (picture 800x600)
        assertEquals(1, opened)
        assertTrue(shadowOf(camera).isPreviewing)
        assertEquals(90, shadowOf(camera).displayOrientation)
        assertEquals(listOf(640, 480), camera.parameters.previewSize.let { listOf(it.width, it.height) })

        // portrait 480x640 preview filling the 480x800 view -> 600x800, 60 px cut off each side;
        // the 400x400 finder (40 px padding, centred) maps onto that frame
        feed()
        val frame = frames.poll(10, TimeUnit.SECONDS)!!
        assertEquals(listOf(640, 480, 90), listOf(frame.width, frame.height, frame.frameOrientation))
        val overlay = finder as FinderOverlayView
        assertEquals(listOf(40, 200, 40, 200), listOf(overlay.overlayLeftPadding, overlay.overlayTopPadding,
            overlay.overlayRightPadding, overlay.overlayBottomPadding))
        assertEquals(Rect(80, 160, 400, 480), frame.finderRect)
        assertEquals(RectF(0.1f, 0f, 0.9f, 1f), frame.visibleRect)
        assertFalse(frame.analyzerFrameMirrored)

        // a tap focuses
        setZoomRatios()
        assertTrue(touch(MotionEvent.ACTION_DOWN, 240f to 400f))
        settle()
        assertTrue(shadowOf(camera).hasRequestedAutoFocus())
        shadowOf(camera).invokeAutoFocusCallback(true, camera)
        settle()

        // zoom: normalized level (half of max-zoom 3), physical ratio, pinch apart by half again
        cameraView.setOpticalZoomLevel(0.5f)
        settle()
        assertEquals(1, camera.parameters.zoom)
        container.setPhysicalZoom(2f)
        settle()
        assertEquals(2, camera.parameters.zoom)
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40f to 400f, 440f to 400f)
        touch(MotionEvent.ACTION_MOVE, 0f to 400f, 480f to 400f)
        touch(MotionEvent.ACTION_MOVE, -120f to 400f, 600f to 400f)
        settle()
        assertEquals(3, camera.parameters.zoom)
        // a slow pinch together: steps of 0.95, each too small to reach 2x from 3x, add up to it
        for (halfSpan in listOf(342f, 325f, 308.5f, 293f)) touch(MotionEvent.ACTION_MOVE, 240 - halfSpan to 400f, 240 + halfSpan to 400f)
        settle()
        assertEquals(2, camera.parameters.zoom)

        container.useFlash(true)
        assertTrue(container.isFlashEnabled())

        // the licence is refused: the request ends cancelled
        var cancelled = 0
        container.addTakePictureCallback(object : CameraTakePictureCallback {
            override fun onTakePictureRequested() = Unit
            override fun onTakePictureCancelled() {
                cancelled++
            }
        })
        container.takePicture(false)
        assertEquals(1, cancelled)

        activityController.pause().stop()
        settle()
        assertTrue(shadowOf(camera).isReleased)
        assertNull(cameraView.camera)
    }

    @Test
    fun oneFrameInFlightASurplusFrameGoesStraightBackAndAHandledFrameFreesTheSlot() {
        start()
        gate = CountDownLatch(1)
        handled = true
        val first = feed()
        frames.poll(10, TimeUnit.SECONDS)!!
        val second = feed()
        awaitReturned(second)
        gate.countDown()
        awaitReturned(first)
        feed()
        assertNotNull(frames.poll(10, TimeUnit.SECONDS))
        assertTrue(frames.isEmpty())
    }

    @Test
    fun aFinderOutsideTheFrameDropsTheFrameAndGivesItsBufferBack() {
        // a finder of no width
        start { View(it).apply { layoutParams = FrameLayout.LayoutParams(0, 100) } }
        val buffer = feed()
        awaitReturned(buffer)
        assertNull(frames.poll(200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun focusAreasMapTheTouchSquareOntoTheCameraRangeElseTheCentre() {
        start()
        camera.parameters.apply {
            set("max-num-focus-areas", "1")
            set("max-num-metering-areas", "1")
        }
        // the 150 px square around (39, 95) in the 480x800 view; its left edge lies past the view and clamps to -1000
        assertTrue(touch(MotionEvent.ACTION_DOWN, 39f to 95f))
        settle()
        val area = camera.parameters.focusAreas.single()
        assertEquals(listOf(Rect(-1000, -950, -525, -575), 1000), listOf(area.rect, area.weight))
        assertEquals(Rect(-1000, -950, -525, -575), camera.parameters.meteringAreas.single().rect)
        // a restarted preview forgets the touch
        cameraView.startPreview()
        settle()
        assertEquals(Rect(-75, -75, 75, 75), camera.parameters.focusAreas.single().rect)
    }

    @Test
    fun physicalZoomPicksTheLastRatioNotAboveTheValue() {
        start()
        setZoomRatios()
        // ratios 1x 1.5x 2x 3x: at or above the last -> max-zoom, at or below the first -> 0
        for ((ratio, index) in listOf(5f to 3, 0.5f to 0, 1.8f to 1)) {
            container.setPhysicalZoom(ratio)
            settle()
            assertEquals("ratio $ratio", index, camera.parameters.zoom)
        }
    }

    @Test
    fun aPauseDropsTheContinuousFocusThatATapQueued() {
        start()
        camera.parameters.set("focus-mode-values", "auto,continuous-picture")
        assertTrue(touch(MotionEvent.ACTION_DOWN, 240f to 400f))
        settle()
        assertEquals("auto", cameraView.cameraParameters.focusMode)
        activityController.pause().stop()
        // past the 5 s after which a focus without result falls back to continuous focus
        settle(6000)
        assertTrue(shadowOf(camera).isReleased)
        assertEquals("auto", cameraView.cameraParameters.focusMode)
    }

    @Test
    fun zoomRangeIsHandedToTheCameraViewAndReportedFromTheOpenCamerasRatios() {
        start()
        setZoomRatios()
        assertEquals(listOf(1f, 3f), container.supportedZoomRange.let { listOf(it.minZoomRatio, it.maxZoomRatio) })
        cameraView.setOpticalZoomLevel(1f)
        settle()
        assertEquals(3, camera.parameters.zoom)
        // the normalized range caps the level at half of max-zoom 3
        assertTrue(container.setPhysicalZoomRange(ZoomRange(0f, 0.5f)) is Result.Success)
        settle()
        assertEquals(1, camera.parameters.zoom)

        activityController.pause().stop()
        settle()
        assertEquals(listOf(1f, 1f), container.supportedZoomRange.let { listOf(it.minZoomRatio, it.maxZoomRatio) })
    }

    @Test
    fun aLegacyViewTheContainerSwitchedAwayFromOpensNothingOnRestart() {
        start()
        val removed = container.galleroCameraView as GalleroCameraView
        val mock = CameraViewType.Mock(object : MockResourceProvider {
            override fun getFrameImagePath() = null
            override fun getCapturedImagePath() = null
        })
        GalleroCameraViewConfigurationProvider.setCameraViewType(mock)
        container.updateCameraView(mock)
        activityController.pause().stop()
        settle()
        activityController.restart().start().resume()
        settle()
        assertTrue(shadowOf(camera).isReleased)
        assertNull(removed.cameraView.camera)
    }

    @Test
    fun aCustomLifecycleOwnerOpensAndReleasesTheCameraByHand() {
        useBackCamera()
        val owner = CustomCameraLifecycleOwner()
        container = GalleroCameraContainerView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build())
        container.lifecycleOwner = owner
        val events = mutableListOf<String>()
        container.addCameraStateCallback(object : CameraStateCallback {
            override fun onResume() { events += "resume" }
            override fun onPause() { events += "pause" }
        })
        cameraView = (container.galleroCameraView as GalleroCameraView).cameraView
        settle()
        assertNull(cameraView.camera)

        owner.startCamera()
        settle()
        camera = cameraView.camera!!
        assertEquals(listOf("resume"), events)

        owner.stopCamera()
        settle()
        assertTrue(shadowOf(camera).isReleased)
        assertNull(cameraView.camera)
        assertEquals(listOf("resume", "pause"), events)
    }
}
