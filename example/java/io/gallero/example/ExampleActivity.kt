package io.gallero.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import io.gallero.sdk.camera.CameraTakePictureCallback
import io.gallero.sdk.camera.CameraViewType
import io.gallero.sdk.camera.CaptureInfo
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.GalleroCameraViewConfigurationProvider
import io.gallero.sdk.camera.MockResourceProvider
import io.gallero.sdk.camera.PictureCallback
import io.gallero.sdk.camera.R
import io.gallero.sdk.geometry.AspectRatio
import io.gallero.sdk.image.ImageRef
import io.gallero.sdk.ui.camera.FinderOverlayView
import io.gallero.sdk.ui.camera.GalleroCameraContainerView

/**
 * An app screen with the camera: a layout with a camera container view and a finder overlay over it.
 * Extras: [EXTRA_CAMERA] (Mock, CwacCamera or CameraX), and for Mock [EXTRA_FRAME] and [EXTRA_PICTURE] (image files).
 * Prints each frame, takes a picture after the second frame and prints what comes of it.
 */
class ExampleActivity : ComponentActivity() {

    private var frames = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar) // the mock camera view holds an AppCompatTextView
        super.onCreate(savedInstanceState)
        // the camera type must be set before the container view is inflated: it creates its camera view then
        GalleroCameraViewConfigurationProvider.setCameraViewType(
            when (val camera = intent.getStringExtra(EXTRA_CAMERA)) {
                "Mock" -> CameraViewType.Mock(object : MockResourceProvider {
                    override fun getFrameImagePath() = intent.getStringExtra(EXTRA_FRAME)
                    override fun getCapturedImagePath() = intent.getStringExtra(EXTRA_PICTURE)
                })
                "CwacCamera" -> CameraViewType.CwacCamera
                "CameraX" -> CameraViewType.CameraX()
                else -> throw IllegalArgumentException("camera type: Mock, CwacCamera or CameraX, not $camera")
            }
        )
        setContentView(R.layout.example_activity)
        val cameraView = findViewById<GalleroCameraContainerView>(R.id.camera_container)
        findViewById<FinderOverlayView>(R.id.finder_overlay).setRequiredAspectRatios(listOf(AspectRatio(1.0, 1.0)))

        cameraView.addFrameHandler(object : FrameHandler() {
            override fun handleFrame(previewFrame: Frame): Boolean {
                val pixel = previewFrame.frame.toBitmap().getOrNull()?.getPixel(0, 0)
                println(
                    "frame ${previewFrame.width}x${previewFrame.height}, orientation ${previewFrame.frameOrientation}, " +
                        "finder ${previewFrame.finderRect?.toShortString()}, visible ${previewFrame.visibleRect?.toShortString()}, " +
                        "first pixel ${pixel?.let { "#%08X".format(it) }}"
                )
                if (++frames == 2) {
                    cameraView.post { cameraView.takePicture(false) }
                }
                return false
            }
        })
        cameraView.addPictureCallback(object : PictureCallback {
            override fun onPictureTaken(image: ImageRef, captureInfo: CaptureInfo) {
                val info = image.info().getOrNull()
                println("picture ${info?.width}x${info?.height}, orientation ${captureInfo.imageOrientation}")
            }
        })
        cameraView.addTakePictureCallback(object : CameraTakePictureCallback {
            override fun onTakePictureRequested() = println("take picture: requested")
            override fun onTakePictureCancelled() = println("take picture: cancelled")
        })
    }

    companion object {
        const val EXTRA_CAMERA = "camera"
        const val EXTRA_FRAME = "frame"
        const val EXTRA_PICTURE = "picture"
    }
}
