package io.gallero.sdk.ui.camera

import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import io.gallero.common.Result
import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.camera.CameraViewType
import io.gallero.sdk.camera.GalleroCameraView
import io.gallero.sdk.camera.GalleroCameraViewConfigurationProvider
import io.gallero.sdk.camera.MockResourceProvider
import io.gallero.sdk.camera.ZoomRange
import io.gallero.sdk.ui.camera.mock.GalleroFenriZoView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GalleroCameraContainerViewTest {

    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    private val mockType = CameraViewType.Mock(object : MockResourceProvider {
        override fun getFrameImagePath(): String? = null
        override fun getCapturedImagePath(): String? = null
    })

    @After
    fun resetCameraViewType() {
        GalleroCameraViewConfigurationProvider.setCameraViewType(CameraViewType.CameraX())
    }

    private fun newContainer() = GalleroCameraContainerView(activity, Robolectric.buildAttributeSet().build())

    /** An inner camera view whose every call answers with [answer] (a Throwable is thrown). */
    private fun innerView(answer: (methodName: String, args: Array<Any?>?) -> Any?): IGalleroCameraView =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IGalleroCameraView::class.java)) { _, method, args ->
            val result = answer(method.name, args)
            if (result is Throwable && result !is Result<*>) throw result
            result
        } as IGalleroCameraView

    @Test
    fun createsTheConfiguredViewAndReplacesItWhenTheTypeChanges() {
        GalleroCameraViewConfigurationProvider.setCameraViewType(mockType)
        val container = newContainer()
        assertTrue(container.galleroCameraView is GalleroFenriZoView)
        assertSame(container.galleroCameraView, container.getChildAt(0))
        val overlay = View(activity)
        container.addView(overlay)

        container.cameraViewType = CameraViewType.CameraX()
        val cameraXView = container.galleroCameraView
        assertTrue(cameraXView is GalleroCameraXView)
        assertEquals(2, container.childCount)
        assertSame(cameraXView, container.getChildAt(0))
        assertSame(overlay, container.getChildAt(1))

        // An equal type keeps the view (and its settings)
        container.cameraViewType = CameraViewType.CameraX()
        assertSame(cameraXView, container.galleroCameraView)

        container.cameraViewType = CameraViewType.CwacCamera
        assertEquals(2, container.childCount)
        assertTrue(container.getChildAt(0) is GalleroCameraView)
        assertSame(container.galleroCameraView, container.getChildAt(0))
        assertSame(overlay, container.getChildAt(1))
    }

    @Test
    fun setPhysicalZoomRangeMapsEachFailureOfTheInnerView() {
        val container = newContainer()
        fun resultWhenInnerAnswers(answer: Any): Result<Unit> {
            container.galleroCameraView = innerView { _, _ -> answer }
            return container.setPhysicalZoomRange(ZoomRange(1f, 2f))
        }

        // A failed inner result is returned as it is, whatever its kind
        val ioFailure = Result.IoError("disk")
        assertSame(ioFailure, resultWhenInnerAnswers(ioFailure))

        val busy = resultWhenInnerAnswers(IllegalStateException("busy"))
        assertTrue(busy is Result.IllegalStateError)
        assertEquals("busy", (busy as Result.Failure).message)

        val badArgument = resultWhenInnerAnswers(IllegalArgumentException())
        assertTrue(badArgument is Result.InvalidArgumentError)
        assertEquals("Invalid argument error", (badArgument as Result.Failure).message)

        val unknown = resultWhenInnerAnswers(UnsupportedOperationException("no zoom"))
        assertTrue(unknown is Result.UnknownError)
        assertEquals("no zoom", (unknown as Result.Failure).message)
    }

    @Test
    fun cameraOpenedIsReportedLaterForTheLegacyCamera() {
        var opened = 0
        // Reports through the container of the given type in the activity, its camera view replaced
        // by a stand-in that hands back the callback the container gives it
        fun reportCameraOpenedThrough(type: CameraViewType) {
            GalleroCameraViewConfigurationProvider.setCameraViewType(type)
            val container = newContainer()
            container.removeAllViews()
            var delegate: CameraOpenCallback? = null
            container.galleroCameraView = innerView { name, args ->
                if (name == "setCameraOpenCallback") delegate = args!![0] as CameraOpenCallback
                null
            }
            activity.setContentView(container)
            container.setCameraOpenCallback(object : CameraOpenCallback {
                override fun onCameraOpened() {
                    opened++
                }
            })
            delegate!!.onCameraOpened()
        }

        // CameraX: on the next main-thread loop
        reportCameraOpenedThrough(CameraViewType.CameraX())
        assertEquals(0, opened)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, opened)

        // Legacy camera: 300 ms later
        reportCameraOpenedThrough(CameraViewType.CwacCamera)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299))
        assertEquals(1, opened)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(2, opened)
    }
}
