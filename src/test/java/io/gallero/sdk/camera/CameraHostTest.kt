package io.gallero.sdk.camera

import android.hardware.Camera
import io.gallero.sdk.exceptions.camera.CameraParametersException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowCamera

/** The legacy host's preview and picture sizes. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class CameraHostTest {

    private val camera = Camera.open(0)
    private val params = camera.parameters.apply {
        set("picture-size-values", "1280x720,1600x1200")
        set("preview-size-values", "1920x1080,640x480,1280x960,800x600")
    }
    private val host = CameraHost(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = ShadowCamera.clearCameraInfo()

    private fun Camera.Size.wh() = listOf(width, height)

    @Test
    fun largestPictureSizeAndLargestPreviewSizeOfItsAspectRatio() {
        // 1600x1200 is 4:3, so the larger 16:9 preview is passed over
        assertEquals(listOf(1600, 1200), host.getPictureSize(null, params).wh())
        assertEquals(listOf(1280, 960), host.getPreviewSize(90, 1080, 1920, params).wh())
    }

    @Test(expected = CameraParametersException::class)
    fun noPreviewSizesIsAParametersError() {
        params.remove("preview-size-values")
        host.getPreviewSize(90, 1080, 1920, params)
    }
}
