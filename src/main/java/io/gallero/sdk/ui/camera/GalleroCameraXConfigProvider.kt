package io.gallero.sdk.ui.camera

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.Display
import android.view.Surface
import androidx.camera.camera2.Camera2Config
import androidx.camera.camera2.adapter.CameraSurfaceAdapter
import androidx.camera.core.CameraXConfig
import androidx.camera.core.impl.CameraDeviceSurfaceManager
import io.gallero.sdk.ui.camera.surface.MitacSurfaceManager

/**
 * To initialize CameraX for use in all GalleroCameraXView in the app, simply add GalleroCameraXConfigProvider
 * to your application class like this:
 * ```
 * class MyApplication : Application(), GalleroCameraXConfigProvider
 * ```
 */
interface GalleroCameraXConfigProvider : CameraXConfig.Provider {

    @SuppressLint("RestrictedApi")
    override fun getCameraXConfig(): CameraXConfig {

        // Starts from the stock Camera2 configuration and swaps only the surface manager factory,
        // so every other Camera2 default stays in effect.
        return CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
            .setDeviceSurfaceManagerProvider(::createSurfaceManager)
            .build()
    }

    companion object {
        /**
         * Returns the display rotation, turned by 180 degrees on Kiron RC9955W devices
         * whose camera sensor is mounted at 270 degrees.
         */
        @JvmStatic
        fun getCameraTargetRotation(display : Display, cameraSensorOrientation: Int?) : Int {
            // The rotation flip applies only to this exact manufacturer and model pair, and only
            // when the sensor orientation is 270. Every other device, and a null orientation, gets
            // the display rotation unchanged.
            return if (Build.MANUFACTURER == "Mitac_International_Corp" && Build.MODEL == "Kiron RC9955W") {
                if (cameraSensorOrientation == 270) {
                    // Each branch adds 180 degrees modulo 360. For example, ROTATION_90 becomes
                    // ROTATION_270. Any value outside the four constants is passed through as is.
                    when (display.rotation) {
                        Surface.ROTATION_0 -> Surface.ROTATION_180
                        Surface.ROTATION_90 -> Surface.ROTATION_270
                        Surface.ROTATION_180 -> Surface.ROTATION_0
                        Surface.ROTATION_270 -> Surface.ROTATION_90
                        else -> { display.rotation }
                    }
                }
                else {
                    display.rotation
                }
            }
            else {
                display.rotation
            }
        }
    }
}

// Kiron RC9855W and RC9955W devices get a dedicated surface manager.
@SuppressLint("RestrictedApi")
private fun createSurfaceManager(context: Context, cameraManager: Any?, availableCameraIds: Set<String>): CameraDeviceSurfaceManager =
    when {
        // This covers both Kiron models, while the rotation flip above covers only RC9955W. All
        // other devices get the stock CameraSurfaceAdapter.
        Build.MANUFACTURER == "Mitac_International_Corp" && (Build.MODEL == "Kiron RC9855W" || Build.MODEL == "Kiron RC9955W")
            -> MitacSurfaceManager(
                context, cameraManager, availableCameraIds)
        else -> CameraSurfaceAdapter(context, cameraManager, availableCameraIds)
    }
