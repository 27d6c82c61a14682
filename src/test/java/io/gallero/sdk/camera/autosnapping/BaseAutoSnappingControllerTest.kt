package io.gallero.sdk.camera.autosnapping

import android.content.Context
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.activity.ComponentActivity
import io.gallero.sdk.camera.CameraTakePictureCallback
import io.gallero.sdk.camera.CameraViewType
import io.gallero.sdk.camera.CaptureInfo
import io.gallero.sdk.camera.GalleroCameraViewConfigurationProvider
import io.gallero.sdk.camera.MockResourceProvider
import io.gallero.sdk.camera.PictureCallback
import io.gallero.sdk.image.ImageRef
import io.gallero.sdk.ui.camera.GalleroCameraContainerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class BaseAutoSnappingControllerTest {

    /** The container with the mock camera, recording what the controller asks of it. */
    class RecordingCameraView(context: Context) :
        GalleroCameraContainerView(context, Robolectric.buildAttributeSet().build()) {
        val shots = mutableListOf<Pair<Boolean, Boolean>>()
        var focusRestarts = 0

        override fun takePicture(acquireFocus: Boolean, isCapturedAutomatically: Boolean) {
            shots += acquireFocus to isCapturedAutomatically
            super.takePicture(acquireFocus, isCapturedAutomatically)
        }

        override fun continuousFocus() {
            focusRestarts++
            super.continuousFocus()
        }
    }

    class Controller(cameraView: GalleroCameraContainerView) : BaseAutoSnappingController<Unit>(cameraView) {
        override fun detach() = cleanup()
    }

    @get:Rule
    val folder = TemporaryFolder()

    private val looper = shadowOf(Looper.getMainLooper())
    private val sensorManager =
        RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private var pictureFilePath: String? = null
    private lateinit var cameraView: RecordingCameraView
    private lateinit var controller: Controller

    @Before
    fun setUp() {
        shadowOf(sensorManager).addSensor(accelerometer)
        GalleroCameraViewConfigurationProvider.setCameraViewType(CameraViewType.Mock(object : MockResourceProvider {
            override fun getFrameImagePath(): String = folder.root.path + "/no-frame.jpg"
            override fun getCapturedImagePath(): String? = pictureFilePath
        }))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        cameraView = RecordingCameraView(activity)
        activity.setContentView(cameraView)
        controller = Controller(cameraView)
        controller.setSensitivity(0.5f) // 1500 ms
        looper.idle()
    }

    @After
    fun tearDown() {
        controller.detach()
        GalleroCameraViewConfigurationProvider.setCameraViewType(CameraViewType.CameraX())
    }

    private fun advance(ms: Long) = looper.idleFor(Duration.ofMillis(ms))

    private fun move(magnitude: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, 0f, magnitude))
            .setTimestamp(1).build()
    )

    /** The shake predicate counts the device as steady 2 s after the controller started. */
    private fun armWhenSteady() {
        controller.trySnap()
        advance(2100)
        controller.trySnap()
    }

    /** Waits for the mock camera's capture task, which answers from a worker thread and then ends on the main thread. */
    private fun awaitFlag(flag: AtomicBoolean) {
        repeat(500) {
            Thread.sleep(10)
            advance(10)
            if (flag.get()) {
                Thread.sleep(100)
                looper.idle()
                return
            }
        }
        fail("camera never answered")
    }

    @Test
    fun snapsOnceTheIntervalPassedAndAgainAfterATakenAndACancelledPicture() {
        val jpeg = folder.newFile("picture.jpg")
        jpeg.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        pictureFilePath = jpeg.path
        val taken = AtomicBoolean()
        val cancelled = AtomicBoolean()
        cameraView.addPictureCallback(object : PictureCallback {
            override fun onPictureTaken(image: ImageRef, captureInfo: CaptureInfo) = taken.set(true)
        })
        cameraView.addTakePictureCallback(object : CameraTakePictureCallback {
            override fun onTakePictureRequested() {}
            override fun onTakePictureCancelled() = cancelled.set(true)
        })

        armWhenSteady()
        advance(1400)
        controller.trySnap()
        looper.idle()
        assertEquals(emptyList<Pair<Boolean, Boolean>>(), cameraView.shots)
        advance(200)
        controller.trySnap()
        looper.idle()
        assertEquals(listOf(false to true), cameraView.shots)

        // one snap at a time until the picture is in; then a full new interval is needed
        awaitFlag(taken)
        pictureFilePath = null
        controller.trySnap()
        advance(1600)
        controller.trySnap()
        looper.idle()
        assertEquals(2, cameraView.shots.size)

        awaitFlag(cancelled)
        controller.trySnap()
        advance(1600)
        controller.trySnap()
        looper.idle()
        assertEquals(3, cameraView.shots.size)
    }

    @Test
    fun aSignificantMoveCancelsThePendingSnapAndRestartsFocus() {
        armWhenSteady()
        advance(1600)
        move(9.9f) // below the threshold: still steady
        controller.trySnap()
        move(15f)
        looper.idle()
        assertEquals(1, cameraView.focusRestarts)
        assertEquals(emptyList<Pair<Boolean, Boolean>>(), cameraView.shots)

        // the move restarts the steady time
        controller.trySnap()
        advance(1600)
        controller.trySnap()
        looper.idle()
        assertEquals(emptyList<Pair<Boolean, Boolean>>(), cameraView.shots)
    }

    @Test
    fun disablingResetsAndTheCallbackCanVetoTheSnap() {
        armWhenSteady()
        advance(1600)
        controller.trySnap()
        controller.isEnabled = false
        looper.idle()
        controller.trySnap()
        controller.isEnabled = true

        controller.trySnap() // arms again
        advance(1000)
        controller.isEnabled = false
        controller.isEnabled = true
        advance(600)
        controller.trySnap() // the interval restarted when disabled
        looper.idle()
        assertEquals(emptyList<Pair<Boolean, Boolean>>(), cameraView.shots)

        controller.setAutoSnappingCallback(object : IAutoSnappingController.Callback {
            override fun onAutoSnapping() = true
        })
        advance(1600)
        controller.trySnap()
        looper.idle()
        assertEquals(emptyList<Pair<Boolean, Boolean>>(), cameraView.shots)

        controller.setAutoSnappingCallback(null)
        controller.setForceAutofocusBeforeSnap(true)
        controller.trySnap()
        advance(1600)
        controller.trySnap()
        looper.idle()
        assertEquals(listOf(true to true), cameraView.shots)
    }
}
