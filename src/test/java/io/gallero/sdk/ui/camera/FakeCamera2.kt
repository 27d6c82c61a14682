package io.gallero.sdk.ui.camera

import android.Manifest
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.graphics.Rect
import android.os.Looper
import android.util.Range
import android.util.Size
import androidx.camera.camera2.impl.DisplayInfoManager
import com.google.common.util.concurrent.ListenableFuture
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.util.concurrent.TimeUnit

/**
 * The device for CameraX's camera2 backend: one LIMITED back camera ("0") in Robolectric's
 * ShadowCameraManager, zoom 1..4. It opens but delivers no frames.
 */
object FakeCamera2 {
    val SIZES = listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480), Size(480, 480), Size(320, 240))

    fun install(): Context {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ShadowBuild.setFingerprint("fake/camera") // CameraX turns zoom off on a "robolectric" fingerprint
        DisplayInfoManager.releaseInstance() // CameraX keeps the display size of its first start in the process
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE),
            )
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 4f))
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1080))
            // HAL formats: 0x21 BLOB (JPEG), 0x22 PRIVATE, 0x23 YUV_420_888 (ImageFormat.JPEG throws)
            set(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().apply {
                    for (format in intArrayOf(0x21, 0x22, 0x23)) SIZES.forEach { addOutputSize(format, it) }
                }.build(),
            )
        }
        val cameraManager = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        shadowOf(cameraManager).addCamera("0", characteristics)
        return app
    }

    /** Idles the (paused) main looper until [done] or the timeout. */
    fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }

    fun ListenableFuture<*>.awaitDone(): Any? {
        idleUntil { isDone }
        return get(1, TimeUnit.SECONDS)
    }
}
