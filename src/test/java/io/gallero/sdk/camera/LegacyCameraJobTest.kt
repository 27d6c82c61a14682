package io.gallero.sdk.camera

import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Camera
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import com.commonsware.cwac.camera.CameraController
import io.gallero.sdk.base.R
import io.gallero.sdk.geometry.AspectRatio
import io.gallero.sdk.ui.camera.FinderOverlayView
import io.gallero.sdk.ui.camera.GalleroCameraContainerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The legacy camera job: a CwacCamera container in a started Activity over ShadowCamera's one back camera. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class LegacyCameraJobTest {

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

    private fun touch(view: CameraView, action: Int, vararg points: Pair<Float, Float>): Boolean {
        val props = Array(points.size) { i -> MotionEvent.PointerProperties().apply { id = i } }
        val coords = Array(points.size) { i -> MotionEvent.PointerCoords().apply { x = points[i].first; y = points[i].second } }
        val t = SystemClock.uptimeMillis()
        return view.onTouchEvent(MotionEvent.obtain(t, t, action, points.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun cwacContainerOpensPreviewsDeliversFramesFocusesZoomsAndReleasesTheCamera() {
        System.err.println("T0 " + System.currentTimeMillis() + " " + java.lang.System.nanoTime()/1000000)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK
            orientation = 90
        })
        GalleroCameraViewConfigurationProvider.setCameraViewType(CameraViewType.CwacCamera)
        val activityController = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = activityController.get()
        val container = GalleroCameraContainerView(activity, Robolectric.buildAttributeSet().build())
        val finder = FinderOverlayView(activity, null).apply {
            id = R.id.finder_overlay
            setRequiredAspectRatios(listOf(AspectRatio(1.0, 1.0)))
            setFinderMinPadding(40)
        }
        container.addView(finder, FrameLayout.LayoutParams(480, 800))
        var opened = 0
        container.setCameraOpenCallback(object : CameraOpenCallback {
            override fun onCameraOpened() {
                opened++
            }
        })
        val frames = mutableListOf<FrameHandler.Frame>()
        val delivered = CountDownLatch(1)
        container.addFrameHandler(object : FrameHandler() {
            override fun handleFrame(previewFrame: FrameHandler.Frame): Boolean {
                frames.add(previewFrame)
                delivered.countDown()
                return false
            }
        })
        activity.setContentView(FrameLayout(activity).apply { addView(container, FrameLayout.LayoutParams(480, 800)) })
        settle(400)
        System.err.println("T87 " + System.currentTimeMillis() + " " + java.lang.System.nanoTime()/1000000)

        // ON_START opened the back camera; the device's surface comes up at the view's size
        val cameraView = (container.galleroCameraView as GalleroCameraView).cameraView
        val camera = cameraView.camera!!
        assertEquals(1, opened)
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        shadowOf(cameraView.getChildAt(0) as SurfaceView).fakeSurfaceHolder.emitSurfaceChanged(PixelFormat.OPAQUE, 480, 800)
        settle(100)
        System.err.println("T95 " + System.currentTimeMillis() + " " + java.lang.System.nanoTime()/1000000)
        assertTrue(shadowOf(camera).isPreviewing)
        assertEquals(90, shadowOf(camera).displayOrientation)
        // largest picture 800x600 (4:3) -> the largest 4:3 preview, in NV21
        assertEquals(listOf(640, 480), camera.parameters.previewSize.let { listOf(it.width, it.height) })

        // a fed frame: portrait 480x640 preview filling the 480x800 view -> 600x800, 60 px cut off each side;
        // the 400x400 finder (40 px padding, centred) maps onto that frame
        shadowOf(camera).invokePreviewCallback(ByteArray(640 * 480 * 3 / 2))
        assertTrue(delivered.await(10, TimeUnit.SECONDS))
        System.err.println("T104 " + System.currentTimeMillis() + " " + java.lang.System.nanoTime()/1000000)
        val frame = frames.single()
        assertEquals(listOf(640, 480, 90), listOf(frame.width, frame.height, frame.frameOrientation))
        assertEquals(listOf(40, 200, 40, 200), listOf(finder.overlayLeftPadding, finder.overlayTopPadding,
            finder.overlayRightPadding, finder.overlayBottomPadding))
        assertEquals(Rect(80, 160, 400, 480), frame.finderRect)
        assertEquals(RectF(0.1f, 0f, 0.9f, 1f), frame.visibleRect)
        assertFalse(frame.analyzerFrameMirrored)

        // a tap focuses
        camera.parameters.apply {
            set("zoom-supported", "true")
            set("max-zoom", "3")
            set("zoom-ratios", "100,150,200,300")
            zoom = 0
        }
        assertTrue(touch(cameraView, MotionEvent.ACTION_DOWN, 240f to 400f))
        settle()
        System.err.println("T121 " + System.currentTimeMillis() + " " + java.lang.System.nanoTime()/1000000)
        assertTrue(shadowOf(camera).hasRequestedAutoFocus())
        shadowOf(camera).invokeAutoFocusCallback(true, camera)
        settle()
        System.err.println("T124 " + System.currentTimeMillis() + " " + java.lang.System.nanoTime()/1000000)

        // zoom: normalized level (half of max-zoom 3), physical ratio, pinch apart by half again
        cameraView.setOpticalZoomLevel(0.5f)
        settle()
        System.err.println("T128 " + System.currentTimeMillis() + " " + java.lang.System.nanoTime()/1000000)
        assertEquals(1, camera.parameters.zoom)
        container.setPhysicalZoom(2f)
        settle()
        System.err.println("T131 " + System.currentTimeMillis() + " " + java.lang.System.nanoTime()/1000000)
        assertEquals(2, camera.parameters.zoom)
        touch(cameraView, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40f to 400f, 440f to 400f)
        touch(cameraView, MotionEvent.ACTION_MOVE, 0f to 400f, 480f to 400f)
        touch(cameraView, MotionEvent.ACTION_MOVE, -120f to 400f, 600f to 400f)
        settle()
        System.err.println("T136 " + System.currentTimeMillis() + " " + java.lang.System.nanoTime()/1000000)
        assertEquals(3, camera.parameters.zoom)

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
        System.err.println("T154 " + System.currentTimeMillis() + " " + java.lang.System.nanoTime()/1000000)
        assertTrue(shadowOf(camera).isReleased)
        assertEquals(null, cameraView.camera)
    }
}
