package io.gallero.sdk.camera

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.hardware.Camera
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.commonsware.cwac.camera.PictureTransaction
import io.gallero.common.Result
import io.gallero.sdk.security.SapSingleton
import io.gallero.sdk.ui.camera.CameraLiveScannerResolution
import io.gallero.sdk.ui.camera.CameraStateCallbackWrapper
import io.gallero.sdk.ui.camera.GalleroCameraXView
import io.gallero.sdk.ui.camera.IGalleroCameraView
import io.gallero.sdk.ui.camera.util.FinderViewAttributeHandlerImpl
import io.gallero.sdk.util.log.Logger
import io.gallero.sdk.util.log.LoggerProvider
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Camera view over the legacy camera API (CameraViewType.CwacCamera): a [CameraView] with its
 * [CameraHost], and a [SnapFlashView] on top.
 */
class GalleroCameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), IGalleroCameraView {

    enum class State {
        IDLE,
        PENDING_SHOOT
    }

    @JvmField
    internal val logger: Logger = LoggerProvider.getLogger()

    @JvmField
    internal var state: State = State.IDLE

    internal val cameraView: CameraView = CameraView(context)

    private val cameraHost = CameraHost(context)

    internal val snapAnimationView: SnapFlashView = SnapFlashView(context)

    internal var captureCallback: CaptureCallback? = null

    private val cameraStateCallbacks: CopyOnWriteArraySet<CameraStateCallbackWrapper> =
        CopyOnWriteArraySet()
    private val takePictureCallbacks: CopyOnWriteArraySet<CameraTakePictureCallback> =
        CopyOnWriteArraySet()

    /**
     * Opens and closes the camera with the lifecycle; registered with the lifecycle owner as soon
     * as one is known.
     */
    internal var cameraLifecycleObserver: LifecycleObserver? = null
        set(value) {
            field = value
            value?.let { lifecycleOwner?.lifecycle?.addObserver(it) }
        }

    /**
     * Delay after AutoFocus completed in milliseconds.
     */
    override var delayAfterFocusCompleteMs: Long = 20

    /**
     * Moves the state callbacks and the camera lifecycle observer from the old owner to the new
     * one. Without an owner set, the view tree's is taken once attached.
     */
    override var lifecycleOwner: LifecycleOwner? = null
        set(value) {
            field?.let { old ->
                cameraStateCallbacks.forEach { old.lifecycle.removeObserver(it) }
                cameraLifecycleObserver?.let { old.lifecycle.removeObserver(it) }
            }
            field = value
            value?.let { current ->
                cameraStateCallbacks.forEach { current.lifecycle.addObserver(it) }
                cameraLifecycleObserver?.let { current.lifecycle.addObserver(it) }
            }
        }

    /**
     * The open camera's first and last zoom ratios (in hundredths); (1, 1) without an open camera
     * that zooms. Set values are ignored.
     */
    override var supportedZoomRange: ZoomRange
        get() = cameraView.cameraParameters?.takeIf { cameraView.camera != null && it.isZoomSupported }
            ?.zoomRatios?.let { ZoomRange(it.first() / 100f, it.last() / 100f) } ?: ZoomRange(1f, 1f)
        set(_) {}

    override var pinchToZoomListener: GalleroCameraXView.PinchToZoomCallback? = null

    private var capturedAutomatically = false

    init {
        cameraView.setCameraHost(cameraHost)
        cameraView.setFinderViewId(FinderViewAttributeHandlerImpl(context, attrs).finderViewId)
        cameraView.setAutofocusCallback(AutofocusCompletedCallback(this))
        cameraView.addPictureCallback(CaptureNotifyingPictureCallback(this))
        cameraView.setCaptureCallback(SnapFlashCaptureCallback(this))
        addView(cameraView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(snapAnimationView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (lifecycleOwner == null) {
            lifecycleOwner = findViewTreeLifecycleOwner()
        }
    }

    fun onResume() {
        logger.logMethod()
        cameraView.onResume()
    }

    fun onPause() {
        logger.logMethod()
        cameraView.onPause()
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : FrameHandler> getAttachedFrameHandler(clazz: Class<T>): T? =
        cameraView.previewBuffer.getAttachedFrameHandler(clazz) as? T

    override fun addFrameHandler(frameHandler: FrameHandler) {
        cameraView.previewBuffer.addFrameHandler(frameHandler)
    }

    override fun removeFrameHandler(frameHandler: FrameHandler) {
        cameraView.previewBuffer.removeFrameHandler(frameHandler)
    }

    override fun setPreviewMode(mode: CameraPreviewMode) {
        cameraHost.previewMode = mode
        cameraView.requestLayout()
    }

    override fun takePicture(acquireFocus: Boolean) = takePicture(acquireFocus, false)

    override fun takePicture(acquireFocus: Boolean, isCapturedAutomatically: Boolean) {
        logger.logMethod()

        val lifecycle = lifecycleOwner?.lifecycle
        // A missing owner does not block capture; only an owner known to be below STARTED does.
        if (lifecycle != null && !lifecycle.currentState.isAtLeast(
                Lifecycle.State.STARTED
            )
        ) {
            logger.e(TAG, "Cannot take picture, lifecycle is not started.")
            return
        }

        this.capturedAutomatically = isCapturedAutomatically

        if (!SapSingleton.getInstance().isLicenseActive) {
            takePictureCallbacks.forEach { it.onTakePictureCancelled() }
            logger.e(TAG, "Taking picture cancelled: SDK license is not valid.")
            return
        }

        takePictureCallbacks.forEach { it.onTakePictureRequested() }

        if (acquireFocus) {
            // AutofocusCompletedCallback takes the picture once focus is done.
            state = State.PENDING_SHOOT
            cameraView.autoFocus()
        } else {
            takePictureInternal()
        }
    }

    @JvmName("takePictureInternal")
    internal fun takePictureInternal() {
        logger.logMethod()
        state = State.IDLE
        cameraHost.setIsCapturedAutomatically(capturedAutomatically)
        cameraView.takePicture(PictureTransaction(cameraHost))
    }

    override fun addPictureCallback(pictureCallback: BasePictureCallback) {
        cameraView.addPictureCallback(pictureCallback)
    }

    override fun removePictureCallback(pictureCallback: BasePictureCallback) {
        cameraView.removePictureCallback(pictureCallback)
    }

    override fun setCaptureCallback(captureCallback: CaptureCallback?) {
        this.captureCallback = captureCallback
    }

    override fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback) {
        cameraView.setCameraOpenCallback(cameraOpenCallback)
    }

    override fun addCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        val wrapper = CameraStateCallbackWrapper(stateCallback = cameraStateCallback)
        lifecycleOwner?.lifecycle?.addObserver(wrapper)
        cameraStateCallbacks.add(wrapper)
    }

    override fun removeCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        cameraStateCallbacks
            .filter { it.stateCallback === cameraStateCallback }
            .forEach {
                lifecycleOwner?.lifecycle?.removeObserver(it)
                cameraStateCallbacks.remove(it)
            }
    }

    override fun addTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        takePictureCallbacks.add(cameraTakePictureCallback)
    }

    override fun removeTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        takePictureCallbacks.remove(cameraTakePictureCallback)
    }

    override fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean) {
        cameraView.setAutoFocusOnTouch(autoFocusOnTouch)
    }

    override fun autoFocus() {
        cameraView.autoFocus()
    }

    override fun continuousFocus() {
        cameraView.continuousFocus()
    }

    override fun useFlash(useFlash: Boolean) {
        cameraView.cameraParameters?.let {
            it.flashMode = if (useFlash) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
            cameraView.cameraParameters = it
        }
    }

    override fun isFlashEnabled(): Boolean =
        cameraView.cameraParameters?.flashMode == Camera.Parameters.FLASH_MODE_TORCH

    @SuppressLint("SourceLockedOrientationActivity")
    override fun lockToPortrait(lockPicture: Boolean) {
        if (context is Activity) (context as Activity).requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        lockPictureOrientation(lockPicture)
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun lockToLandscape(lockPicture: Boolean) {
        if (context is Activity) (context as Activity).requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        lockPictureOrientation(lockPicture)
    }

    override fun unlockOrientation() {
        if (context is Activity) (context as Activity).requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        cameraView.orientationListener.disable()
    }

    /**
     * With the screen locked, the picture follows the device's orientation unless it is locked too.
     */
    private fun lockPictureOrientation(lockPicture: Boolean) {
        if (lockPicture) cameraView.orientationListener.disable() else cameraView.orientationListener.enable()
    }

    override fun usePinchToZoom(usePinchToZoom: Boolean) {
        cameraView.usePinchToZoom(usePinchToZoom)
    }

    override fun setAnalyzerFpsLimit(fps: Float) {
        // No-op.
    }

    override fun setPhysicalZoom(zoomRatio: Float) {
        cameraView.setAbsoluteZoomValue(zoomRatio)
    }

    override fun setPhysicalZoomRange(zoomRange: ZoomRange): Result<Unit> {
        cameraView.setOpticalZoomRange(zoomRange)
        return Result.Success(Unit)
    }

    override fun setCameraModule(cameraModule: CameraModule) {
        cameraView.setCameraModule(cameraModule)
        // An open camera is reopened facing the new way.
        if (cameraView.resumed) {
            cameraView.onPause()
            cameraView.onResume()
        }
    }

    override fun setShutterSound(enabled: Boolean) {
        cameraView.setShutterSound(enabled)
    }

    override fun startPreview() {
        cameraView.startPreview()
    }

    override fun stopPreview() {
        cameraView.stopPreview()
    }

    override fun restartPreview() {
        stopPreview()
        startPreview()
    }

    override fun lockMinFocusDistance(lock: Boolean) {
        // No-op.
    }

    override fun setForceMaxSnappingSize(enabled: Boolean) {
        // No-op.
    }

    override fun setForceMaxSnappingQuality(enabled: Boolean) {
        // No-op.
    }

    override fun setSnappingAutoAdjustment(enabled: Boolean) {
        // No-op.
    }

    override fun setLiveScannerResolution(scannerResolution: CameraLiveScannerResolution) {
        // No-op.
    }

    override fun setSquareFrameSizeEnabled(enabled: Boolean) {
        // No-op.
    }

    override fun isSnapAnimationEnabled(enabled: Boolean) {
        // The flash plays on the shutter while enabled.
        cameraView.setCaptureCallback(if (enabled) SnapFlashCaptureCallback(this) else NO_CAPTURE_CALLBACK)
    }

    companion object {
        private const val TAG = "GalleroCameraView"

        private val NO_CAPTURE_CALLBACK = object : CaptureCallback {
            override fun onImageCaptured() = Unit
        }

        @JvmStatic
        fun notifyTakePictureCancelled(view: GalleroCameraView) {
            view.takePictureCallbacks.forEach { it.onTakePictureCancelled() }
        }
    }
}
