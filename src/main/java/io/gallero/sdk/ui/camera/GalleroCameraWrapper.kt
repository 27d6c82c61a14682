/*
 * Forwards the camera view contract to one inner implementation held in galleroCameraView, which a
 * subclass must set before the camera is used. Nearly every call first runs ensureCameraViewSet,
 * so with no inner view it throws IllegalStateException instead of doing nothing. A few members
 * skip that check and fall back to a default instead: the focus delay reads 0 and the frame
 * handler lookup returns null. setPhysicalZoomRange is the one call that turns exceptions into a
 * Result, and detaching from the window can stop the preview.
 */
package io.gallero.sdk.ui.camera

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import io.gallero.common.Result
import io.gallero.common.ReturnBlockScope
import io.gallero.sdk.camera.BasePictureCallback
import io.gallero.sdk.camera.CameraModule
import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.CameraStateCallback
import io.gallero.sdk.camera.CameraTakePictureCallback
import io.gallero.sdk.camera.CaptureCallback
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.ZoomRange
import java.io.IOException

abstract class GalleroCameraWrapper : FrameLayout, IGalleroCameraView {
    /**
     * The AttributeSet from the XML constructor, kept so subclasses can read layout attributes
     * after construction.
     */
    val attrs: AttributeSet

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.attrs = attrs
    }

    /**
     * The implementation that every forwarding call reaches; it stays null until a subclass
     * assigns it.
     */
    var galleroCameraView: IGalleroCameraView? = null

    /**
     * Read only in onDetachedFromWindow; set it to false to keep the preview running when this
     * view leaves the window.
     */
    var stopCameraOnDetach: Boolean = true

    /**
     * Throws IllegalStateException("CameraView is not set") when there is no inner view. Because
     * galleroCameraView is a mutable public property, Kotlin cannot smart-cast it after this
     * check, so the callers still need the ?. safe call.
     */
    fun ensureCameraViewSet() {
        check(galleroCameraView != null) { "CameraView is not set" }
    }

    /**
     * Unlike most members, this does not call ensureCameraViewSet: with no inner view it reads 0,
     * and a value that is set is dropped.
     */
    override var delayAfterFocusCompleteMs: Long
        get() = galleroCameraView?.delayAfterFocusCompleteMs ?: 0
        set(value) {
            galleroCameraView?.delayAfterFocusCompleteMs = value
        }

    /**
     * With no inner view this returns null without throwing, so callers cannot tell a missing view
     * from a missing handler.
     */
    override fun <T : FrameHandler> getAttachedFrameHandler(clazz: Class<T>): T? =
        galleroCameraView?.getAttachedFrameHandler(clazz)

    override fun addFrameHandler(frameHandler: FrameHandler) {
        ensureCameraViewSet()
        galleroCameraView?.addFrameHandler(frameHandler)
    }

    override fun removeFrameHandler(frameHandler: FrameHandler) {
        ensureCameraViewSet()
        galleroCameraView?.removeFrameHandler(frameHandler)
    }

    override fun setPreviewMode(mode: CameraPreviewMode) {
        ensureCameraViewSet()
        galleroCameraView?.setPreviewMode(mode)
    }

    override fun takePicture(acquireFocus: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.takePicture(acquireFocus)
    }

    override fun takePicture(acquireFocus: Boolean, isCapturedAutomatically: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.takePicture(acquireFocus, isCapturedAutomatically)
    }

    override fun addPictureCallback(pictureCallback: BasePictureCallback) {
        ensureCameraViewSet()
        galleroCameraView?.addPictureCallback(pictureCallback)
    }

    override fun removePictureCallback(pictureCallback: BasePictureCallback) {
        ensureCameraViewSet()
        galleroCameraView?.removePictureCallback(pictureCallback)
    }

    override fun setCaptureCallback(captureCallback: CaptureCallback?) {
        ensureCameraViewSet()
        galleroCameraView?.setCaptureCallback(captureCallback)
    }

    /**
     * Open so that a subclass can wrap the callback before it reaches the inner view.
     */
    open override fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback) {
        ensureCameraViewSet()
        galleroCameraView?.setCameraOpenCallback(cameraOpenCallback)
    }

    override fun addCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        ensureCameraViewSet()
        galleroCameraView?.addCameraStateCallback(cameraStateCallback)
    }

    override fun removeCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        ensureCameraViewSet()
        galleroCameraView?.removeCameraStateCallback(cameraStateCallback)
    }

    override fun addTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        ensureCameraViewSet()
        galleroCameraView?.addTakePictureCallback(cameraTakePictureCallback)
    }

    override fun removeTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        ensureCameraViewSet()
        galleroCameraView?.removeTakePictureCallback(cameraTakePictureCallback)
    }

    override fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.setAutoFocusOnTouch(autoFocusOnTouch)
    }

    override fun autoFocus() {
        ensureCameraViewSet()
        galleroCameraView?.autoFocus()
    }

    override fun continuousFocus() {
        ensureCameraViewSet()
        galleroCameraView?.continuousFocus()
    }

    override fun useFlash(useFlash: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.useFlash(useFlash)
    }

    override fun lockToPortrait(lockPicture: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.lockToPortrait(lockPicture)
    }

    override fun lockToLandscape(lockPicture: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.lockToLandscape(lockPicture)
    }

    override fun unlockOrientation() {
        ensureCameraViewSet()
        galleroCameraView?.unlockOrientation()
    }

    override fun usePinchToZoom(usePinchToZoom: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.usePinchToZoom(usePinchToZoom)
    }

    override fun setAnalyzerFpsLimit(fps: Float) {
        ensureCameraViewSet()
        galleroCameraView?.setAnalyzerFpsLimit(fps)
    }

    override fun setPhysicalZoom(zoomRatio: Float) {
        ensureCameraViewSet()
        galleroCameraView?.setPhysicalZoom(zoomRatio)
    }

    /**
     * Reports failures as a Result rather than throwing. For example, with no inner view,
     * ensureCameraViewSet throws and the caller receives Result.IllegalStateError("CameraView is
     * not set").
     */
    override fun setPhysicalZoomRange(zoomRange: ZoomRange): Result<Unit> {
        return try {
            val scope = ReturnBlockScope()
            ensureCameraViewSet()
            // The inner result is passed through scope.getOrReturn; a Result.Failure that ends up
            // thrown is caught below and returned unchanged.
            galleroCameraView?.setPhysicalZoomRange(zoomRange)?.let { scope.getOrReturn(it) }
            Result.Success(Unit)
        } catch (failure: Result.Failure) {
            // A failed inner result short-circuits and is returned as it is
            failure
        } catch (e: IOException) {
            // Each mapping uses a fixed text when the exception has no message, so the Result
            // always carries a non-null string.
            Result.IoError(e.message ?: "IO error")
        } catch (e: IllegalStateException) {
            Result.IllegalStateError(e.message ?: "Illegal state error")
        } catch (e: IllegalArgumentException) {
            Result.InvalidArgumentError(e.message ?: "Invalid argument error")
        } catch (e: Throwable) {
            // This catch-all must stay after the specific catches, because Kotlin tries catch
            // clauses in order and this one would match every exception first.
            Result.UnknownError(e.message ?: "Unknown error")
        }
    }

    override fun setCameraModule(cameraModule: CameraModule) {
        ensureCameraViewSet()
        galleroCameraView?.setCameraModule(cameraModule)
    }

    override fun isFlashEnabled(): Boolean {
        ensureCameraViewSet()
        // The false fallback only satisfies the nullable call; once the check has passed, the
        // answer comes from the inner view.
        return galleroCameraView?.isFlashEnabled() ?: false
    }

    override fun setShutterSound(enabled: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.setShutterSound(enabled)
    }

    override fun stopPreview() {
        ensureCameraViewSet()
        galleroCameraView?.stopPreview()
    }

    override fun restartPreview() {
        ensureCameraViewSet()
        galleroCameraView?.restartPreview()
    }

    override fun lockMinFocusDistance(lock: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.lockMinFocusDistance(lock)
    }

    override fun setForceMaxSnappingSize(enabled: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.setForceMaxSnappingSize(enabled)
    }

    override fun setForceMaxSnappingQuality(enabled: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.setForceMaxSnappingQuality(enabled)
    }

    override fun setSnappingAutoAdjustment(enabled: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.setSnappingAutoAdjustment(enabled)
    }

    override fun startPreview() {
        ensureCameraViewSet()
        galleroCameraView?.startPreview()
    }

    /**
     * Widened to public so that callers can trigger it directly. It only stops the preview, and it
     * does so before the superclass detaches.
     */
    public override fun onDetachedFromWindow() {
        if (stopCameraOnDetach) {
            // A missing inner view is skipped here without throwing, because detaching must not
            // fail.
            galleroCameraView?.stopPreview()
        }
        super.onDetachedFromWindow()
    }
}
