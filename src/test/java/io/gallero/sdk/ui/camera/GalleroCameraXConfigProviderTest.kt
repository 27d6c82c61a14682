package io.gallero.sdk.ui.camera

import android.view.Surface
import androidx.camera.camera2.adapter.CameraSurfaceAdapter
import androidx.camera.core.CameraX
import io.gallero.sdk.ui.camera.FakeCamera2.awaitDone
import io.gallero.sdk.ui.camera.surface.MitacSurfaceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDisplay

@RunWith(RobolectricTestRunner::class)
@Config(application = CameraXTestApp::class)
class GalleroCameraXConfigProviderTest {

    private fun device(manufacturer: String, model: String) {
        ShadowBuild.setManufacturer(manufacturer)
        ShadowBuild.setModel(model)
    }

    @Test
    fun targetRotationIsTurnedOnlyForTheRc9955wWithItsSensorAt270() {
        val display = ShadowDisplay.getDefaultDisplay()
        shadowOf(display).setRotation(Surface.ROTATION_90)
        device("Mitac_International_Corp", "Kiron RC9955W")
        assertEquals(Surface.ROTATION_270, GalleroCameraXConfigProvider.getCameraTargetRotation(display, 270))
        assertEquals(Surface.ROTATION_90, GalleroCameraXConfigProvider.getCameraTargetRotation(display, 90))
        device("Mitac_International_Corp", "Kiron RC9855W")
        assertEquals(Surface.ROTATION_90, GalleroCameraXConfigProvider.getCameraTargetRotation(display, 270))
        device("Google", "Kiron RC9955W")
        assertEquals(Surface.ROTATION_90, GalleroCameraXConfigProvider.getCameraTargetRotation(display, 270))
    }

    @Test
    fun cameraXGetsTheMitacSurfaceManagerOnlyOnTheTwoKironModels() {
        val context = FakeCamera2.install()
        for ((manufacturer, model, mitac) in listOf(
            Triple("Mitac_International_Corp", "Kiron RC9855W", true),
            Triple("Mitac_International_Corp", "Kiron RC9955W", true),
            Triple("Mitac_International_Corp", "Kiron RC9755W", false),
            Triple("Google", "Kiron RC9955W", false),
        )) {
            device(manufacturer, model)
            // CameraX made from the app's config, as ProcessCameraProvider makes it
            val cameraX = CameraX(context, context as CameraXTestApp)
            cameraX.initializeFuture.awaitDone()
            val manager = cameraX.cameraDeviceSurfaceManager
            assertTrue(model, if (mitac) manager is MitacSurfaceManager else manager is CameraSurfaceAdapter)
            cameraX.shutdown().awaitDone()
        }
    }
}
