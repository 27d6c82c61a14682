package io.gallero.sdk.camera.autosnapping

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.annotation.CallSuper
import io.gallero.sdk.camera.CameraStateCallback
import io.gallero.sdk.camera.CameraTakePictureCallback
import io.gallero.sdk.camera.CaptureInfo
import io.gallero.sdk.camera.PictureCallback
import io.gallero.sdk.image.ImageRef
import io.gallero.sdk.ui.camera.IGalleroCameraView
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Base class implementing outer logic of auto-snapping. It tracks camera's state
 *  and provides an abstract method for implementing various auto-snapping algorithms (e.g. detection).
 */
abstract class BaseAutoSnappingController<T>(
    private val cameraView: IGalleroCameraView
) : IAutoSnappingController<T> {

    companion object {
        @Deprecated("This logic should not be enabled by default, it depends on MRZ scanner settings")
        const val FORCE_AUTOFOCUS_BEFORE_SNAP_DEFAULT = false

        private fun onDeviceMoved(baseAutoSnappingController: BaseAutoSnappingController<*>) {
            // Movement only matters while resumed and with a snap scheduled; it restarts focus and
            // drops the queued snap.
            if (baseAutoSnappingController.isResumed.get() && baseAutoSnappingController.snapPending.get()) {
                // device is moving over some local threshold, so re-trigger autofocus
                baseAutoSnappingController.cameraView.continuousFocus()

                // in despite taking a picture in a runnable, transitive cancel of any pending picture
                // in case if actual device movement during snap countdown
                baseAutoSnappingController.mainHandler.removeCallbacksAndMessages(null)
                baseAutoSnappingController.snapPending.set(false)
            }
        }

        private fun performSnap(baseAutoSnappingController: BaseAutoSnappingController<*>) {
            // A callback returning true cancels the snap. Below Android N autofocus is always
            // forced before taking the picture.
            if (baseAutoSnappingController.isEnabled && !baseAutoSnappingController.callback.onAutoSnapping()) {
                baseAutoSnappingController.cameraView.takePicture(baseAutoSnappingController.forceAutofocus || Build.VERSION.SDK_INT < Build.VERSION_CODES.N, true)
            } else {
                baseAutoSnappingController.snapPending.set(false)
            }
        }
    }

    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    val isResumed: AtomicBoolean = AtomicBoolean(false)

    /**
     * @see IAutoSnappingController.Callback;
     */
    private var callback: IAutoSnappingController.Callback = IAutoSnappingController.Callback.NULL

    /**
     * Lock to prevent parallel snaps due simultaneous button press and auto-snapping.
     */
    private val snapPending: AtomicBoolean = AtomicBoolean(false)
    /**
     * Device movement reported by the shake predicate cancels any pending snap.
     */
    private val shakePredicate =
        ShakeAutoSnappingPredicate(
            (cameraView as View).context).apply{
        moveCallback = { onDeviceMoved(this@BaseAutoSnappingController) }
    }

    /**
     * Capture interval predicate (default implementation for {@link BaseAutoSnappingController#runPredicates(Object)}).
     */
    private val intervalPredicate = CaptureIntervalAutoSnappingPredicate()

    open var stateListener: IAutoSnappingController.AutoSnappingStateListener = IAutoSnappingController.AutoSnappingStateListener.NULL
        set(stateListener) {
            this.intervalPredicate.stateListener = stateListener
            field = stateListener
        }

    fun setAutoSnappingCallback(callback: IAutoSnappingController.Callback?) {
        this.callback = callback ?: IAutoSnappingController.Callback.NULL
    }

    abstract fun detach()

    @CallSuper
    open fun resetPredicates() {
        intervalPredicate.reset()
    }

    fun initInternal() {
        cameraView.addPictureCallback(pictureCallback)
        cameraView.addCameraStateCallback(cameraStateCallback)
        cameraView.addTakePictureCallback(takePictureCallback)
    }

    fun cleanup() {
        mainHandler.removeCallbacksAndMessages(null)
        isResumed.set(false)
        snapPending.set(false)
        resetPredicates()
        cameraView.removePictureCallback(pictureCallback)
        cameraView.removeCameraStateCallback(cameraStateCallback)
        cameraView.removeTakePictureCallback(takePictureCallback)
        shakePredicate.onPause()
    }

    private var forceAutofocus: Boolean = FORCE_AUTOFOCUS_BEFORE_SNAP_DEFAULT

    /**
     * Enables / disables forcing autofocus before taking picture.
     */
    fun setForceAutofocusBeforeSnap(forceAutofocusBeforeSnap: Boolean) {
        forceAutofocus = forceAutofocusBeforeSnap
    }

    /**
     * Toggle to turn auto-snapping on/off during runtime.
     */
    var isEnabled: Boolean = true
        set(value) {
            // Only a transition from enabled to disabled clears state; setting the same value
            // again does nothing extra.
            if (field && !value) { // cleanup all things to avoid taking picture with disabled auto-snapping
                snapPending.set(false)
                mainHandler.removeCallbacksAndMessages(null)
                resetPredicates()
            }
            field = value
        }

    /**
     * Enables / disables shake detection predicate.
     */
    fun setShakeDetectionEnabled(enabled: Boolean) {
        shakePredicate.isEnabled = enabled
    }

    override fun trySnap(parameter: T) {
        // snapPending makes sure only one snap is queued at a time until a picture, cancel, pause
        // or movement clears it.
        if (!isEnabled || snapPending.get() || !runPredicates(parameter)) return

        snapPending.set(true)
        mainHandler.post(snapRunnable)
    }

    /**
     * Checks configured predicates to determine if we have to auto-snap.
     * Uses all default predicates (shake / interval), overrides may add own checks (e.g. detection class).
     * @param param is an optional parameter for handling specific check.
     * @return whether auto-snapping shall be performed right now.
     */
    @CallSuper
    open fun runPredicates(param: T): Boolean {
        // When the device is not steady, the interval countdown restarts, so the full interval
        // must pass while steady.
        if (!shakePredicate.checkState()) {
            intervalPredicate.reset()
            return false
        }

        return intervalPredicate.checkState()
    }

    fun setSensitivity(sensitivity: Float) {
        intervalPredicate.setSensitivity(sensitivity)
    }

    //region Snapping logic

    /**
     * Performs the capture task itself (takes picture).
     */
    private val snapRunnable = Runnable { performSnap(this) }
    //endregion

    //region CWAC callbacks

    private val cameraStateCallback = object : CameraStateCallback {
        override fun onResume() {
            isResumed.set(true)
            shakePredicate.onResume()
        }

        // Pausing drops a posted snap runnable along with the pending flag.
        override fun onPause() {
            isResumed.set(false)
            mainHandler.removeCallbacksAndMessages(null)
            snapPending.set(false)
            shakePredicate.onPause()
        }
    }

    private val takePictureCallback = object : CameraTakePictureCallback {
        override fun onTakePictureRequested() {

        }

        override fun onTakePictureCancelled() {
            mainHandler.removeCallbacksAndMessages(null)
            snapPending.set(false)
            resetPredicates()
        }
    }

    private val pictureCallback = object : PictureCallback {
        override fun onPictureTaken(image: ImageRef, captureInfo: CaptureInfo) {
            // in despite taking a picture in a runnable, transitive cancel of any pending picture (if it was occurred during picture processing)
            mainHandler.removeCallbacksAndMessages(null)
            snapPending.set(false)
            resetPredicates()
        }
    }
    //endregion

    init {
        // Declared last so every callback property above is initialized before it is registered.
        initInternal()
    }
}
