/*
 * Adapts the CWAC BaseCameraHost to this SDK. The setters store state, and the library reads it
 * later through the overrides: preview and picture sizes, preview format, front or back camera,
 * full-bleed mode and shutter callback. Values set before the library asks for them are the ones
 * it gets. Each captured image goes to every registered picture callback, together with the finder
 * points and auto-capture flag current at that moment.
 */
package io.gallero.sdk.camera

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.PointF
import android.hardware.Camera
import com.commonsware.cwac.camera.BaseCameraHost
import com.commonsware.cwac.camera.CameraHost.RecordingHint
import com.commonsware.cwac.camera.PictureTransaction
import io.gallero.sdk.exceptions.camera.CameraParametersException
import io.gallero.sdk.image.ImageRef
import io.gallero.sdk.util.log.Logger
import io.gallero.sdk.util.log.LoggerProvider
import io.gallero.sdk.util.snap.Utils

internal class CameraHost(context: Context) : BaseCameraHost(context) {

    private val logger: Logger = LoggerProvider.getLogger()
    /**
     * Every access locks on this set, so adding or removing cannot overlap the loop in saveImage.
     * Because it is a set, registering an equal callback twice adds it only once.
     */
    private val pictureCallbacks = mutableSetOf<BasePictureCallback>()

    /**
     * When null, getPictureSize falls back to the largest supported picture size.
     */
    private var defaultPictureSize: Camera.Size? = null

    /**
     * When null, getPreviewSize derives a size from the aspect ratio of the largest picture size.
     */
    private var defaultPreviewSize: Camera.Size? = null

    private var autoFocusSoundEnabled = true
    private var capturedAutomatically = false

    /**
     * Starts as a no-op, so getShutterCallback never hands the library null.
     */
    private var shutterCallback: Camera.ShutterCallback = Camera.ShutterCallback { }

    /**
     * Read when saveImage runs, so callbacks get whatever points were set last before the image
     * arrived.
     */
    private var currentFinderRectF: List<PointF> = listOf()

    var cameraModule = CameraModule.BACK
    var previewMode = CameraPreviewMode.FILL_IN

    // Intentionally does nothing.
    fun setShutterSound(shutterSoundEnabled: Boolean) {
    }

    fun setShutterCallback(shutterCallback: Camera.ShutterCallback) {
        this.shutterCallback = shutterCallback
    }

    fun setDefaultPictureSize(defaultPictureSize: Camera.Size?) {
        this.defaultPictureSize = defaultPictureSize
    }

    fun setDefaultPreviewSize(defaultPreviewSize: Camera.Size?) {
        this.defaultPreviewSize = defaultPreviewSize
    }

    fun setAutoFocusSound(autoFocusSoundEnabled: Boolean) {
        this.autoFocusSoundEnabled = autoFocusSoundEnabled
    }

    fun setCurrentFinderRectF(currentFinderRectF: List<PointF>) {
        this.currentFinderRectF = currentFinderRectF
    }

    fun setIsCapturedAutomatically(isCapturedAutomatically: Boolean) {
        this.capturedAutomatically = isCapturedAutomatically
    }

    override fun adjustPreviewParameters(parameters: Camera.Parameters): Camera.Parameters {
        logger.logMethod()
        // explicitly set camera preview format to NV21
        parameters.previewFormat = ImageFormat.NV21
        return parameters
    }

    override fun getPreviewSize(displayOrientation: Int, width: Int, height: Int,
                                parameters: Camera.Parameters): Camera.Size {
        logger.logMethod()
        // Calculate preview size with the same aspect ratio as the largest picture size
        return defaultPreviewSize ?: run {
            logger.logMethod()
            val largestPictureSize = Utils.getLargestPictureSize(parameters)
            val supportedPreviewSizes = parameters.supportedPreviewSizes
            if (supportedPreviewSizes != null && !supportedPreviewSizes.isEmpty()) {
                return Utils.getLargestSizeWithAspectRatioMatch(supportedPreviewSizes,
                        largestPictureSize.width.toDouble() / largestPictureSize.height)
            }
            // Reached only when the supported preview list is null or empty.
            throw CameraParametersException("Could not get a list of camera preview sizes. Camera parameters are invalid.")
        }
    }

    override fun getPictureSize(xact: PictureTransaction?, parameters: Camera.Parameters): Camera.Size {
        logger.logMethod()
        return defaultPictureSize ?: Utils.getLargestPictureSize(parameters)
    }

    override fun useFullBleedPreview(): Boolean {
        // FILL_IN asks the library for a full-bleed preview and FIT_IN does not; this is read each
        // time the library asks.
        return when (previewMode) {
            CameraPreviewMode.FIT_IN -> false
            CameraPreviewMode.FILL_IN -> true
        }
    }

    override fun useFrontFacingCamera(): Boolean {
        return when (cameraModule) {
            CameraModule.BACK -> false
            CameraModule.FRONT -> true
        }
    }

    override fun getRecordingHint(): RecordingHint {
        return RecordingHint.STILL_ONLY
    }

    override fun getShutterCallback(): Camera.ShutterCallback? {
        return shutterCallback
    }

    /**
     * With no callbacks registered, the image is dropped.
     */
    override fun saveImage(xact: PictureTransaction, image: ByteArray, imageOrientation: Int) {
        logger.logMethod()
        // Forwards the received picture data to all registered picture callbacks.
        synchronized(pictureCallbacks) {
            for (pictureCallback in pictureCallbacks) {
                // A separate ImageRef is built from the same bytes for each callback.
                pictureCallback.onPictureTakenInternal(
                        ImageRef.fromEncodedBuffer(image),
                        imageOrientation,
                        currentFinderRectF,
                        capturedAutomatically
                )
            }
        }
    }

    override fun onAutoFocus(success: Boolean, camera: Camera) {
        // When the sound is disabled, the base handling is skipped entirely, not just the sound.
        if(autoFocusSoundEnabled) super.onAutoFocus(success, camera)
    }

    fun addPictureCallback(pictureCallback: BasePictureCallback) {
        logger.logMethod()
        synchronized(pictureCallbacks) {
            pictureCallbacks.add(pictureCallback)
        }
    }

    fun removePictureCallback(pictureCallback: BasePictureCallback) {
        logger.logMethod()
        synchronized(pictureCallbacks) {
            pictureCallbacks.remove(pictureCallback)
        }
    }

}
