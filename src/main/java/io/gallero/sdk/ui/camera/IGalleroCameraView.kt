package io.gallero.sdk.ui.camera

import androidx.lifecycle.LifecycleOwner
import io.gallero.common.Result
import io.gallero.sdk.camera.BasePictureCallback
import io.gallero.sdk.camera.CameraModule
import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.CameraStateCallback
import io.gallero.sdk.camera.CameraTakePictureCallback
import io.gallero.sdk.camera.CaptureCallback
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.ZoomRange

/**
 * A camera view: preview, frame handlers, picture taking and camera settings.
 */
interface IGalleroCameraView {

    /** Delay after autofocus completed, before the picture is taken, in milliseconds. */
    var delayAfterFocusCompleteMs: Long

    var lifecycleOwner: LifecycleOwner?

    var supportedZoomRange: ZoomRange

    var pinchToZoomListener: GalleroCameraXView.PinchToZoomCallback?

    fun <T : FrameHandler> getAttachedFrameHandler(clazz: Class<T>): T?

    fun addFrameHandler(frameHandler: FrameHandler)

    fun removeFrameHandler(frameHandler: FrameHandler)

    fun setPreviewMode(mode: CameraPreviewMode)

    fun takePicture(acquireFocus: Boolean)

    fun takePicture(acquireFocus: Boolean, isCapturedAutomatically: Boolean)

    fun addPictureCallback(pictureCallback: BasePictureCallback)

    fun removePictureCallback(pictureCallback: BasePictureCallback)

    fun setCaptureCallback(captureCallback: CaptureCallback?)

    fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback)

    fun addCameraStateCallback(cameraStateCallback: CameraStateCallback)

    fun removeCameraStateCallback(cameraStateCallback: CameraStateCallback)

    fun addTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback)

    fun removeTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback)

    fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean)

    fun autoFocus()

    fun continuousFocus()

    fun useFlash(useFlash: Boolean)

    fun lockToPortrait(lockPicture: Boolean)

    fun lockToLandscape(lockPicture: Boolean)

    fun unlockOrientation()

    fun usePinchToZoom(usePinchToZoom: Boolean)

    fun setAnalyzerFpsLimit(fps: Float)

    fun setPhysicalZoom(zoomRatio: Float)

    fun setPhysicalZoomRange(zoomRange: ZoomRange): Result<Unit>

    fun setCameraModule(cameraModule: CameraModule)

    fun isFlashEnabled(): Boolean

    fun setShutterSound(enabled: Boolean)

    fun startPreview()

    fun stopPreview()

    fun restartPreview()

    fun lockMinFocusDistance(lock: Boolean)

    fun setForceMaxSnappingSize(enabled: Boolean)

    fun setForceMaxSnappingQuality(enabled: Boolean)

    fun setSnappingAutoAdjustment(enabled: Boolean)

    fun setLiveScannerResolution(scannerResolution: CameraLiveScannerResolution)

    fun setSquareFrameSizeEnabled(enabled: Boolean)

    fun isSnapAnimationEnabled(enabled: Boolean)
}
