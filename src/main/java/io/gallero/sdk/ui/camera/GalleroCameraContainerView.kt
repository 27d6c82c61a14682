package io.gallero.sdk.ui.camera

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.camera.CameraViewType
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.GalleroCameraView
import io.gallero.sdk.camera.GalleroCameraViewConfigurationProvider
import io.gallero.sdk.camera.ZoomRange
import io.gallero.sdk.ui.camera.mock.GalleroFenriZoView

/**
 * Camera view that supports dynamically switching of camera implementations (CameraX or Cwac camera).
 */
open class GalleroCameraContainerView : GalleroCameraWrapper {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * These property overrides skip the base class check, so reading or writing them with no
     * camera view set never throws.
     */
    override var delayAfterFocusCompleteMs: Long
        get() = galleroCameraView?.delayAfterFocusCompleteMs ?: 0
        set(value) {
            galleroCameraView?.delayAfterFocusCompleteMs = value
        }

    override var lifecycleOwner: LifecycleOwner?
        get() = galleroCameraView?.lifecycleOwner
        set(value) {
            galleroCameraView?.lifecycleOwner = value
        }

    override var supportedZoomRange: ZoomRange
        get() = galleroCameraView?.supportedZoomRange ?: ZoomRange(0f, 0f)
        set(value) {
            galleroCameraView?.supportedZoomRange = value
        }

    override var pinchToZoomListener: GalleroCameraXView.PinchToZoomCallback?
        get() = galleroCameraView?.pinchToZoomListener
        set(value) {
            galleroCameraView?.pinchToZoomListener = value
        }

    override fun <T : FrameHandler> getAttachedFrameHandler(clazz: Class<T>): T? =
        galleroCameraView?.getAttachedFrameHandler(clazz)

    override fun setPhysicalZoom(zoomRatio: Float) {
        galleroCameraView?.setPhysicalZoom(zoomRatio)
    }

    override fun setAnalyzerFpsLimit(fps: Float) {
        galleroCameraView?.setAnalyzerFpsLimit(fps)
    }

    override fun setSquareFrameSizeEnabled(enabled: Boolean) {
        galleroCameraView?.setSquareFrameSizeEnabled(enabled)
    }

    override fun isSnapAnimationEnabled(enabled: Boolean) {
        galleroCameraView?.isSnapAnimationEnabled(enabled)
    }

    internal var cameraViewType: CameraViewType =
        GalleroCameraViewConfigurationProvider.getCameraViewType()
        set(value) {
            // Switching is skipped when the type is unchanged, so assigning the same value keeps
            // the current camera view and its settings.
            if (field != value) {
                field = value
                updateCameraView(value)
            } else {
                field = value
            }
        }

    init {
        // Runs after the property initializer above, so the container always holds a camera view
        // once constructed.
        updateCameraView(cameraViewType)
    }

    companion object

    /**
     * Special handling for the LegacyCameraView (Cwac Camera).
     * The legacy camera need to be closed by onPause() and opened by onResume() manually.
     * This wrapper serves to monitor the Android lifecycle of LifecycleOwner and to open and close the
     * camera accordingly when GalleroCameraContainerView is instantiated in the legacy mode.
     */
    class LegacyCameraLifecycleWrapper(
        private val cameraView: GalleroCameraView
    ) : LifecycleObserver {
        /**
         * ON_START and ON_STOP are used instead of resume and pause, so the camera stays open
         * while the screen is only partly covered.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onStart(lifecycleOwner: LifecycleOwner) {
            cameraView.onResume()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onStop(lifecycleOwner: LifecycleOwner) {
            cameraView.onPause()
        }
    }

    override fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback) {
        // The callback is wrapped with a reference to this container before being handed to the
        // inner view.
        super.setCameraOpenCallback(CameraOpenCallbackDelegate(this, cameraOpenCallback))
    }

    override fun setLiveScannerResolution(frameResolution: CameraLiveScannerResolution) {
        galleroCameraView?.setLiveScannerResolution(frameResolution)
    }

    fun updateCameraView(type: CameraViewType) {
        // Only camera implementation views are removed; any overlay children added to the
        // container stay in place.
        children.forEach { view ->
            if (view is GalleroCameraXView || view is GalleroCameraView || view is GalleroFenriZoView) {
                // A removed legacy view releases its camera and stops following the lifecycle.
                (view as? GalleroCameraView)?.run { lifecycleOwner = null; onPause() }
                this.removeView(view)
            }
        }
        // A new camera view instance is created on every call, so per-view settings such as frame
        // handlers, callbacks, zoom and flash must be applied again after switching.
        galleroCameraView = when (type) {
            CameraViewType.CwacCamera -> {
                GalleroCameraView(context).also {
                    // The view registers the observer with its lifecycle owner as soon as one is
                    // known: the one set on it, else the view tree's once attached.
                    it.cameraLifecycleObserver = LegacyCameraLifecycleWrapper(it)
                }
            }
            is CameraViewType.CameraX -> GalleroCameraXView(context)
            is CameraViewType.Mock -> GalleroFenriZoView(context)
        }
        // Index 0 places the camera view behind every other child, so existing overlays keep
        // drawing on top of the preview.
        this.addView(
            galleroCameraView as FrameLayout,
            0,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        )
    }
}
