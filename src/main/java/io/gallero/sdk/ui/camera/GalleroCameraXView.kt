/*
 * Shows a CameraX preview inside a FrameLayout and drives Preview, ImageCapture and ImageAnalysis
 * use cases bound to the view's LifecycleOwner. Attaching posts a request for
 * ProcessCameraProvider; its callback runs bindUseCases, which may route the selector through an
 * AUTO or HDR extension before bindCameraUseCases rebuilds all three use cases with resolution
 * selectors derived from the view size and per-stream limits. Most setters only store values that
 * the next bind reads, while some rebind at once through runWhenBound. Analysis runs on
 * analyzerExecutor, and capture and focus results run on ioExecutor; detaching unbinds and shuts
 * both, and the next attach recreates them.
 */
package io.gallero.sdk.ui.camera

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.os.Build
import android.util.AttributeSet
import android.util.Size
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.core.TorchState
import androidx.camera.core.impl.ImageOutputConfig
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.extensions.ExtensionMode
import androidx.camera.extensions.ExtensionsManager
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.findViewTreeLifecycleOwner
import io.gallero.common.Result
import io.gallero.sdk.base.R
import io.gallero.sdk.camera.BasePictureCallback
import io.gallero.sdk.camera.CameraModule
import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.CameraStateCallback
import io.gallero.sdk.camera.CameraTakePictureCallback
import io.gallero.sdk.camera.CameraViewType
import io.gallero.sdk.camera.CaptureCallback
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.IFinderCoreMath
import io.gallero.sdk.camera.IFinderView
import io.gallero.sdk.camera.GalleroCameraViewConfigurationProvider
import io.gallero.sdk.camera.SnapFlashView
import io.gallero.sdk.camera.ZoomRange
import io.gallero.sdk.imagemanipulation.ImageManipulator
import io.gallero.sdk.imagemanipulation.GalleroSdkImageManipulator
import io.gallero.sdk.security.SapSingleton
import io.gallero.sdk.ui.BasePolygonView
import io.gallero.sdk.ui.camera.util.FinderViewAttributeHandler
import io.gallero.sdk.ui.camera.util.FinderViewAttributeHandlerImpl
import io.gallero.sdk.ui.camera.util.ScaleTypeTransform
import io.gallero.sdk.util.log.Logger
import io.gallero.sdk.util.log.LoggerProvider
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Besides the camera interface, the class answers finderViewId through
 * FinderViewAttributeHandlerImpl built from the same attrs, and its UiZoomDelegate setter forwards
 * the level unchanged to setPhysicalZoom.
 */
@SuppressLint("RestrictedApi", "UnsafeOptInUsageError")
class GalleroCameraXView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), IGalleroCameraView, UiZoomDelegate, FinderViewAttributeHandler {

    /**
     * Re-read from GalleroCameraViewConfigurationProvider on every access, falling back to a
     * default CameraX() when the provider holds another view type; the fields below that start
     * from it copy the value once at construction, so later provider changes do not reach an
     * existing view.
     */
    internal val config: CameraViewType.CameraX
        get() = GalleroCameraViewConfigurationProvider.getCameraViewType() as? CameraViewType.CameraX
            ?: CameraViewType.CameraX()

    /**
     * Caps on a stream's size, compared by pixel area (width times height) in
     * filterByResolutionLimit rather than side by side, so a size wider than the cap still passes
     * if its area is smaller.
     */
    sealed class UseCaseResolutionSize(val resolution: Size) {
        companion object {
            /**
             * AUTO and FULL_HD both map to FullHD and UHD maps to Max4K; setLiveScannerResolution
             * stores the result as analyzerResolutionLimit.
             */
            fun fromAnalyzerResolution(resolution: CameraLiveScannerResolution): UseCaseResolutionSize {
                return when (resolution) {
                    CameraLiveScannerResolution.AUTO -> FullHD
                    CameraLiveScannerResolution.FULL_HD -> FullHD
                    CameraLiveScannerResolution.UHD -> Max4K
                }
            }
        }

        // Area cap of 4096 x 3072 = 12,582,912 pixels: 4032x3024 (12,192,768) passes, 4608x3456
        // (15,925,248) does not, and 4160x2340 (9,734,400) passes despite its width.
        object Max4K : UseCaseResolutionSize(Size(4096, 3072))

        object FullHD : UseCaseResolutionSize(Size(1920, 1080))

        object TwoK : UseCaseResolutionSize(Size(2560, 1440))

        object HD : UseCaseResolutionSize(Size(1280, 720))

        object MaxUncap : UseCaseResolutionSize(Size(6481, 6481))
    }

    /**
     * Single-method callback taking a zoom ratio; this class only stores it in
     * pinchToZoomListener.
     */
    public fun interface PinchToZoomCallback {
        fun onPinchedToValue(zoomRatio: Float)
    }

    /**
     * Reads the finder view id from the XML attributes; finderViewId delegates to it, and
     * getFinderView searches the parent and grandparent for that id.
     */
    private val finderViewHandler = FinderViewAttributeHandlerImpl(context, attrs)

    /**
     * When set, calculateFinderRectF takes the finder paddings from this object against this
     * view's own measured size, and layoutPreviewForSurface sends the preview size here instead of
     * looking up the finder view.
     */
    var finderCoreMath: IFinderCoreMath? = null
    /**
     * Both flags are copied from config once. forceMaxSnappingSize makes the capture use case
     * ignore pictureSize and take the highest available size, and forceMaxSnappingQuality selects
     * the maximize-quality capture mode; both are read at the next bind.
     */
    private var forceMaxSnappingSize: Boolean = config.forceMaxSnappingSize
    private var forceMaxSnappingQuality: Boolean = config.forceMaxSnappingQuality
    /**
     * When true, bindUseCases asks ExtensionsManager for an AUTO or HDR extension before binding.
     */
    private var snappingAutoAdjustment: Boolean = false
    /**
     * Filled by initSupportedPreviewPictureSizes at construction and on camera module changes;
     * both stay empty in edit mode, when no camera matches lensFacing, or when the stream
     * configuration map is missing.
     */
    var supportedPreviewSizes: Array<Size> = emptyArray()
    var supportedPictureSizes: Array<Size> = emptyArray()
    /**
     * Starts as (1, 1) and is replaced with the camera's min and max zoom ratios on the first
     * STREAMING state after the preview was idle.
     */
    override var supportedZoomRange: ZoomRange = ZoomRange(1f, 1f)

    /**
     * Sensor orientation of the camera chosen for lensFacing, passed to
     * GalleroCameraXConfigProvider when the application implements it; null until a matching
     * camera is found.
     */
    var cameraSensorOrientation: Int? = null

    override var pinchToZoomListener: PinchToZoomCallback? = null

    internal var captureCallback: CaptureCallback? = null

    /**
     * Every read compares the stored owner with findViewTreeLifecycleOwner(). If they differ, all
     * camera-state wrappers and, while attached, the preview stream observer move from the old
     * owner to the current one. An owner assigned through the setter is therefore replaced on the
     * next read whenever the view tree reports a different one.
     */
    override var lifecycleOwner: LifecycleOwner? = null
        get() {
            val old = field
            val current = findViewTreeLifecycleOwner()
            if (old != current) {
                if (old != null) {
                    cameraStateCallbacks.forEach { old.lifecycle.removeObserver(it) }
                    if (isAttachedToWindow) cameraPreviewView.previewStreamState.removeObservers(old)
                }
                if (current != null) {
                    cameraStateCallbacks.forEach { current.lifecycle.addObserver(it) }
                    if (isAttachedToWindow) cameraPreviewView.previewStreamState.observe(current, previewStreamObserver)
                }
                field = current
            }
            return field
        }
        set(value) {
            // The setter moves observers the same way without consulting the view tree;
            // onDetachedFromWindow assigns null here to drop them from the old owner.
            field?.let { old ->
                cameraStateCallbacks.forEach { old.lifecycle.removeObserver(it) }
                if (isAttachedToWindow) cameraPreviewView.previewStreamState.removeObservers(old)
            }
            field = value
            value?.let { current ->
                cameraStateCallbacks.forEach { current.lifecycle.addObserver(it) }
                if (isAttachedToWindow) cameraPreviewView.previewStreamState.observe(
                    value,
                    this@GalleroCameraXView.previewStreamObserver
                )
            }
        }

    /**
     * Runs the open sequence once per streaming run: previewResumed blocks repeats until an IDLE
     * state clears it, so a rebind that idles and streams again calls onCameraOpened again. The
     * zoom range is refreshed from the bound camera before the callback, so listeners can read
     * supportedZoomRange.
     */
    private val previewStreamObserver: Observer<PreviewView.StreamState> = Observer { streamState ->
        when (streamState) {
            PreviewView.StreamState.STREAMING -> {
                if (!previewResumed) {
                    previewResumed = true
                    camera?.cameraInfo?.zoomState?.value?.let {
                        supportedZoomRange = ZoomRange(it.minZoomRatio, it.maxZoomRatio)
                    }
                    // The snapshot left by stopPreview or freezePreview is faded out now that live
                    // frames cover it.
                    runWhenBound {
                        hideFrozenPreview()
                    }
                    cameraOpenCallback.onCameraOpened()
                    logger.d(TAG, "onCameraOpened called")
                    hideFrozenPreview()
                }
            }

            PreviewView.StreamState.IDLE -> previewResumed = false
        }
    }

    /**
     * These sizes, limits and the rotation are read only by bindCameraUseCases, so changing them
     * has no effect until the next bind; a null size means the view-size-driven selection in
     * applyResolutionLimit is used.
     */
    private var previewFrameSize: Size? = null
    private var previewResolutionLimit: UseCaseResolutionSize = UseCaseResolutionSize.FullHD
    private var analyzerFrameSize: Size? = null
    private var analyzerResolutionLimit: UseCaseResolutionSize = UseCaseResolutionSize.FullHD
    internal var analyzerFpsLimit: Float? = config.customAnalyzerFpsLimit
    private var previewRotation: Int? = null
    private var pictureSize: Size? = null
    private var squareFrameSize: Boolean = false
    @JvmField internal val logger: Logger = LoggerProvider.getLogger()

    /**
     * Guards previewStreamObserver so onCameraOpened is not repeated within one streaming run;
     * each change is logged.
     */
    private var previewResumed: Boolean = false
        set(value) {
            logger.d(TAG, "'isPreviewResumed' flag changed: $value")
            field = value
        }

    /**
     * Shows the last preview frame as a bitmap while use cases are unbound; hideFrozenPreview
     * fades it out and recycles the bitmap.
     */
    private val frozenPreviewOverlay: ImageView
    private val cameraPreviewView: PreviewView

    /**
     * Assigned only in the requestCameraProvider callback. Every other path checks isInitialized,
     * except bindUseCases, bindCameraUseCases and unbindUseCases, which are reached only after it
     * is set.
     */
    private lateinit var cameraProvider: ProcessCameraProvider
    /**
     * Null in edit mode; the size lookup and the lens focus distance setup both return early
     * without it.
     */
    private var cameraManager: CameraManager? = null
    private var autoFocusOnTouch: Boolean = true
    private val finderPaint: Paint
    /**
     * A 150 px square around the last touch. It is never cleared; the circle is hidden by setting
     * finderPaint's alpha to 0 instead.
     */
    private var touchFocusRect: Rect? = null

    /**
     * Built for each preview in bindCameraUseCases with a 1x1 normalised space, so focusAtCenter's
     * (0.5, 0.5) point is the preview centre; null until the first successful bind.
     */
    private var meteringPointFactory: SurfaceOrientedMeteringPointFactory? = null

    /**
     * Checked both when the detector is created and on every multi-touch event.
     */
    private val pinchToZoomEnabled: AtomicBoolean = AtomicBoolean(true)
    private var scaleGestureDetector: ScaleGestureDetector? = null

    /**
     * Clamp window for setPhysicalZoom, intersected with the camera's own range;
     * setPhysicalZoomRange only accepts bounds within 0.2..100.
     */
    internal var physicalZoomRange: ZoomRange = ZoomRange(0.5f, 100f)
    /**
     * -1f means no zoom has been requested; any other value is reapplied after each bind.
     */
    private var physicalZoom = -1f

    internal var cameraModule: CameraModule = config.cameraModule
    /**
     * Kept in step with cameraModule here and in setCameraModule; used for the CameraSelector and
     * for matching Camera2 camera ids.
     */
    private var lensFacing = when (cameraModule) {
        CameraModule.BACK -> CameraSelector.LENS_FACING_BACK
        CameraModule.FRONT -> CameraSelector.LENS_FACING_FRONT
    }

    /**
     * When non-null, the preview is built with autofocus off and a fixed focus distance equal to
     * this function applied to the camera's minimum focus distance; takes effect at the next bind.
     */
    private var lensFocusDistanceProvider: ((Float) -> Float)? = null

    /**
     * imageCapture, preview and imageAnalysis are rebuilt on every bind and set to null by
     * unbindUseCases and on detach.
     */
    @JvmField internal var imageCapture: ImageCapture? = null
    /**
     * When false, imageCapture is still built but left out of bindToLifecycle; analyzerEnabled
     * works the same way for imageAnalysis and also relaxes the extension check in bindUseCases.
     */
    private var imageCaptureEnabled = true

    private var preview: Preview? = null
    @JvmField internal var imageAnalysis: ImageAnalysis? = null
    private var analyzerEnabled = true

    /**
     * Holds the FrameHandler list that getAttachedFrameHandler, addFrameHandler and
     * removeFrameHandler work on.
     */
    internal val frameHandlerRegistry = CameraFrameAnalyzer(view = this)

    /**
     * Set as the ImageAnalysis analyzer at each bind, running on analyzerExecutor.
     */
    internal val frameAnalyzer = WeakViewAnalyzer(cameraView = this)

    /**
     * Result of the last bindToLifecycle; null before the first bind and after detach, so camera
     * controls called at those times do nothing.
     */
    @JvmField internal var camera: Camera? = null

    /**
     * One wrapper per addCameraStateCallback call; the wrappers, not the callbacks, are registered
     * as lifecycle observers, and the copy-on-write set lets the lifecycleOwner accessors iterate
     * while callbacks are added or removed.
     */
    private val cameraStateCallbacks: CopyOnWriteArraySet<CameraStateCallbackWrapper> =
        CopyOnWriteArraySet()

    /**
     * Copy-on-write sets ignore a second add of an equal callback and tolerate changes during
     * forEach.
     */
    internal val pictureCallbacks: CopyOnWriteArraySet<BasePictureCallback> = CopyOnWriteArraySet()
    private val takePictureCallbacks: CopyOnWriteArraySet<CameraTakePictureCallback> =
        CopyOnWriteArraySet()
    /**
     * Replaced, not accumulated: only the last callback set receives onCameraOpened.
     */
    private var cameraOpenCallback: CameraOpenCallback = CameraOpenCallback.NULL

    internal var previewMode: CameraPreviewMode = CameraPreviewMode.FILL_IN
    /**
     * RATIO_DEFAULT means no preference; in that case applyResolutionLimit derives 16:9 or 4:3
     * from the view size.
     */
    private var previewAspectRatio: Int = AspectRatio.RATIO_DEFAULT

    /**
     * orientationLocked makes each bind enable orientationListener, unless lockPictureOrientation
     * is also set.
     */
    private var orientationLocked = false
    private var lockPictureOrientation = false

    internal val innerFinderThreshold: Int
    internal val outerFinderThreshold: Int

    internal var finderPolygon: List<PointF> = listOf()
    /**
     * Cached by getFinderView. calculateFinderRectF reads only this cache, so it returns null
     * until layoutPreviewForSurface has looked the finder view up.
     */
    private var finderView: IFinderView? = null

    /**
     * Delay after AutoFocus completed in milliseconds.
     */
    override var delayAfterFocusCompleteMs: Long = 20

    /**
     * Fetched on first use, which is in onAttachedToWindow.
     */
    private val displayManager: DisplayManager by lazy {
        context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }

    /**
     * Hidden at construction; onDetachedFromWindow cancels it.
     */
    internal val snapFlashView: SnapFlashView
    internal var snapAnimationEnabled: Boolean = false

    /**
     * Whether the analyzer frame is mirrored.
     */
    var mirrorAnalyzerFrame: Boolean = config.mirrorAnalyzerFrame

    /**
     * Single worker thread with an unbounded queue, so DiscardPolicy only applies once the
     * executor is shut down: later submissions are dropped silently instead of throwing. Runs
     * capture callbacks and focus listeners; callers check isShutdown first, and
     * onAttachedToWindow recreates it after a detach.
     */
    internal var ioExecutor: ThreadPoolExecutor = ThreadPoolExecutor(
        1,
        1,
        0,
        TimeUnit.MILLISECONDS,
        LinkedBlockingQueue(),
        ThreadPoolExecutor.DiscardPolicy()
    )

    /**
     * Same shape as ioExecutor but dedicated to frameAnalyzer, so slow analysis does not queue
     * behind capture or focus callbacks.
     */
    internal var analyzerExecutor: ThreadPoolExecutor = ThreadPoolExecutor(
        1,
        1,
        0,
        TimeUnit.MILLISECONDS,
        LinkedBlockingQueue(),
        ThreadPoolExecutor.DiscardPolicy()
    )

    /**
     * Keeps the use cases' target rotation in step with this view's display using the raw display
     * rotation; updateTargetRotation, run after configuration changes, goes through
     * getRotationForUseCases instead.
     */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = Unit

        override fun onDisplayRemoved(displayId: Int) = Unit

        // display is null while the view is detached, so events arriving then are ignored.
        override fun onDisplayChanged(displayId: Int) {
            val currentDisplay = this@GalleroCameraXView.display ?: return
            if (displayId == currentDisplay.displayId) {
                val rotation = currentDisplay.rotation
                logger.d(TAG, "Rotation changed: $rotation")
                imageCapture?.targetRotation = rotation
                preview?.targetRotation = rotation
                imageAnalysis?.targetRotation = rotation
            }
        }
    }

    /**
     * Null in edit mode; enabled by bindCameraUseCases when orientation is locked, disabled on
     * unlock and on detach.
     */
    private var orientationListener: OrientationChangeListener? = null

    internal val imageProcessor: ImageManipulator = GalleroSdkImageManipulator.create()

    /**
     * Inflation must come first because the findViewById calls below need the layout's children;
     * camera service queries are skipped in edit mode, where the layout editor renders the view.
     */
    init {
        View.inflate(context, R.layout.gallero_camerax_view, this)
        finderPaint = Paint().apply {
            color = ContextCompat.getColor(context, android.R.color.white)
            style = Paint.Style.STROKE
            strokeWidth = resources.getDimension(R.dimen.touch_focus_polygon_width)
            isAntiAlias = true
        }
        innerFinderThreshold = context.resources.getDimensionPixelSize(R.dimen.default_finder_inner_threshold)
        outerFinderThreshold = context.resources.getDimensionPixelSize(R.dimen.default_finder_outer_threshold)
        if (!isInEditMode) {
            orientationListener = OrientationChangeListener(this, context)
        }
        frozenPreviewOverlay = findViewById(R.id.frozen_preview_overlay_view)
        cameraPreviewView = findViewById(R.id.camera_preview_view)
        // COMPATIBLE makes PreviewView render through a TextureView.
        cameraPreviewView.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        if (!isInEditMode) {
            cameraManager = context.applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // Runs with the lensFacing taken from config, so the lists start out describing the
            // configured camera.
            initSupportedPreviewPictureSizes()
        }
        snapFlashView = findViewById(R.id.flashView)
        snapFlashView.visibility = GONE
    }

    /**
     * Recreates executors shut down by a previous detach and re-attaches the stream observer and
     * display listener, then defers camera work with post; the posted block runs only if the view
     * is still attached and the preview view has a display.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A shut-down ThreadPoolExecutor cannot be restarted, so a new one replaces it.
        if (ioExecutor.isShutdown) {
            ioExecutor = ThreadPoolExecutor(
                1,
                1,
                0,
                TimeUnit.MILLISECONDS,
                LinkedBlockingQueue(),
                ThreadPoolExecutor.DiscardPolicy()
            )
        }
        if (analyzerExecutor.isShutdown) {
            analyzerExecutor = ThreadPoolExecutor(
                1,
                1,
                0,
                TimeUnit.MILLISECONDS,
                LinkedBlockingQueue(),
                ThreadPoolExecutor.DiscardPolicy()
            )
        }

        // Reading lifecycleOwner may itself move observers to the view tree's owner before this
        // observe call.
        lifecycleOwner?.let { lifecycleOwner ->
            cameraPreviewView.previewStreamState.observe(lifecycleOwner, previewStreamObserver)
        }
        orientationListener?.let { it.lastRotation = -1 }
        displayManager.registerDisplayListener(displayListener, null)

        // The scale type is reapplied from previewMode here, then the provider request starts the
        // bind chain.
        post {
            if (isAttachedToWindow && cameraPreviewView.display != null) {
                cameraPreviewView.scaleType =
                    when (previewMode) {
                        CameraPreviewMode.FIT_IN -> PreviewView.ScaleType.FIT_CENTER
                        CameraPreviewMode.FILL_IN -> PreviewView.ScaleType.FILL_CENTER
                    }
                requestCameraProvider()
                setUpPinchToZoom()
            }
        }
    }

    /**
     * Removes the stream observer and the analyzer before unbinding the use cases, which happens
     * only if the provider was ever obtained. shutdown() lets tasks already queued on the
     * executors finish but drops any submitted later.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cameraPreviewView.previewStreamState.removeObserver(previewStreamObserver)
        snapFlashView.cancel()
        imageAnalysis?.clearAnalyzer()
        preview?.setSurfaceProvider(null)
        if (::cameraProvider.isInitialized) {
            cameraProvider.unbind(
                *listOfNotNull(
                    preview,
                    imageCapture,
                    imageAnalysis
                ).toTypedArray()
            )
        }
        camera = null
        // Goes through the setter, which removes the state wrappers and the stream observer from
        // the old owner.
        lifecycleOwner = null
        ioExecutor.shutdown()
        analyzerExecutor.shutdown()
        displayManager.unregisterDisplayListener(displayListener)
        orientationListener?.disable()
        preview = null
        imageCapture = null
        imageAnalysis = null
        finderView = null

        logger.d(TAG, "GalleroCameraXView detached from window")
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : FrameHandler> getAttachedFrameHandler(clazz: Class<T>): T? {
        logger.logMethod()
        synchronized(frameHandlerRegistry.frameHandlers) {
            return frameHandlerRegistry.frameHandlers.firstOrNull { it.javaClass == clazz } as? T
        }
    }

    /**
     * Serialised on the view instance; the registry does the storing.
     */
    @Synchronized
    override fun addFrameHandler(frameHandler: FrameHandler) {
        frameHandlerRegistry.addFrameHandler(frameHandler)
    }

    @Synchronized
    override fun removeFrameHandler(frameHandler: FrameHandler) {
        frameHandlerRegistry.removeFrameHandler(frameHandler)
    }

    /**
     * Takes effect on screen at once; the finder rectangle and the polygon scaling pick up the new
     * mode at the next layoutPreviewForSurface.
     */
    override fun setPreviewMode(previewMode: CameraPreviewMode) {
        this.previewMode = previewMode
        cameraPreviewView.scaleType =
            when (previewMode) {
                CameraPreviewMode.FIT_IN -> PreviewView.ScaleType.FIT_CENTER
                CameraPreviewMode.FILL_IN -> PreviewView.ScaleType.FILL_CENTER
            }
    }

    /**
     * Rebinds at once only if the preview is currently bound; otherwise the value waits for the
     * next bind.
     */
    fun setPreviewAspectRatio(value: Int) {
        previewAspectRatio = value
        runWhenBound {
            unbindUseCases()
            bindUseCases()
        }
    }

    override fun takePicture(acquireFocus: Boolean) = takePicture(acquireFocus, false)

    /**
     * Order of checks: a lifecycle below STARTED aborts with no callback, an inactive SapSingleton
     * license sends onTakePictureCancelled, and otherwise onTakePictureRequested fires before
     * capture starts. A null lifecycleOwner skips the lifecycle check.
     */
    override fun takePicture(acquireFocus: Boolean, isCapturedAutomatically: Boolean) {
        logger.logMethod()

        val lifecycle = lifecycleOwner?.lifecycle
        if (lifecycle != null && !lifecycle.currentState.isAtLeast(
                Lifecycle.State.STARTED
            )
        ) {
            logger.e(TAG, "Cannot take picture, lifecycle is not started.")
            return
        }

        // Stored before the license check, so it reflects the last request even when that request
        // is cancelled.
        this.capturedAutomatically = isCapturedAutomatically

        if (!SapSingleton.getInstance().isLicenseActive) {
            takePictureCallbacks.forEach { it.onTakePictureCancelled() }
            logger.e(TAG, "Taking picture cancelled: SDK license is not valid.")
            return
        }

        takePictureCallbacks.forEach { it.onTakePictureRequested() }

        // With focus, capture runs only after the centre focus future completes, successfully or
        // not, plus delayAfterFocusCompleteMs on the main thread. If meteringPointFactory or
        // camera is null, or ioExecutor is shut down, focusAtCenter registers no listener and no
        // capture happens.
        if (acquireFocus) {
            focusAtCenter(
                object : AutofocusListener {
                    override fun onAutoFocusCompleted() {
                        logger.logMethod()
                        this@GalleroCameraXView.postDelayed({
                            tryTakePicture()
                        }, delayAfterFocusCompleteMs)
                    }
                }
            )
        } else {
            // Without focus, capture starts immediately on ioExecutor; a null imageCapture makes
            // this a no-op after onTakePictureRequested was already sent.
            imageCapture?.let {
                if (!ioExecutor.isShutdown) it.takePicture(
                    ioExecutor,
                    GalleroCameraXViewImageCapturedCallback(this@GalleroCameraXView)
                )
            }
        }
    }

    /**
     * Capture step used after autofocus; the executor check matters because the posted call may
     * run after a detach has shut ioExecutor down.
     */
    internal fun tryTakePicture() {
        imageCapture?.let {
            if (!ioExecutor.isShutdown) it.takePicture(
                ioExecutor,
                GalleroCameraXViewImageCapturedCallback(this)
            )
        }
    }

    /**
     * Lets other classes in the module report a cancelled capture to every registered
     * CameraTakePictureCallback.
     */
    internal fun notifyTakePictureCancelled() {
        takePictureCallbacks.forEach { it.onTakePictureCancelled() }
    }

    internal var capturedAutomatically = false

    override fun addPictureCallback(pictureCallback: BasePictureCallback) {
        logger.logMethod()
        pictureCallbacks.add(pictureCallback)
    }

    override fun removePictureCallback(pictureCallback: BasePictureCallback) {
        logger.logMethod()
        pictureCallbacks.remove(pictureCallback)
    }

    override fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback) {
        this.cameraOpenCallback = cameraOpenCallback
    }

    /**
     * Adding an observer to a lifecycle already at STARTED replays ON_START, so onResume may run
     * inside this call; with no owner yet, the lifecycleOwner accessors register the wrapper
     * later.
     */
    override fun addCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        logger.logMethod()
        val wrapper = CameraStateCallbackWrapper(stateCallback = cameraStateCallback)
        lifecycleOwner?.lifecycle?.addObserver(wrapper)
        cameraStateCallbacks.add(wrapper)
    }

    override fun setCaptureCallback(captureCallback: CaptureCallback?) {
        this.captureCallback = captureCallback
    }

    /**
     * Matches by identity, so every wrapper for this callback is removed, including duplicates
     * from repeated adds.
     */
    override fun removeCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        logger.logMethod()
        cameraStateCallbacks
            .filter { it.stateCallback === cameraStateCallback }
            .forEach {
                lifecycleOwner?.lifecycle?.removeObserver(it)
                cameraStateCallbacks.remove(it)
            }
    }

    override fun addTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        logger.logMethod()
        takePictureCallbacks.add(cameraTakePictureCallback)
    }

    override fun removeTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        logger.logMethod()
        takePictureCallbacks.remove(cameraTakePictureCallback)
    }

    override fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean) {
        this.autoFocusOnTouch = autoFocusOnTouch
    }

    override fun autoFocus() {
        focusAtCenter(null)
    }

    /**
     * Cancelling the focus-and-metering action returns the camera to its default continuous focus
     * behaviour.
     */
    override fun continuousFocus() {
        camera?.cameraControl?.cancelFocusAndMetering()
    }

    /**
     * Turns the torch on or off; no-op before the first bind.
     */
    override fun useFlash(useFlash: Boolean) {
        camera?.cameraControl?.enableTorch(useFlash)
    }

    /**
     * Only an Activity context changes the screen orientation; for other contexts just the flags
     * are stored. The orientation listener is enabled at the next bind, not here.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun lockToPortrait(lockPicture: Boolean) {
        if (context is Activity) (context as Activity).requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        orientationLocked = true
        lockPictureOrientation = lockPicture
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun lockToLandscape(lockPicture: Boolean) {
        if (context is Activity) (context as Activity).requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        orientationLocked = true
        lockPictureOrientation = lockPicture
    }

    /**
     * Disables the listener immediately, unlike the lock calls, which wait for a bind to enable
     * it.
     */
    override fun unlockOrientation() {
        orientationLocked = false
        lockPictureOrientation = false
        if (context is Activity) (context as Activity).requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        orientationListener?.disable()
    }

    override fun usePinchToZoom(usePinchToZoom: Boolean) {
        pinchToZoomEnabled.set(usePinchToZoom)
        setUpPinchToZoom()
    }

    /**
     * Drops the detector when disabled and creates it once when enabled; an existing detector is
     * kept.
     */
    private fun setUpPinchToZoom() {
        when {
            !pinchToZoomEnabled.get() -> scaleGestureDetector = null
            scaleGestureDetector == null -> {
                val listener = GalleroCameraXViewPinchGestureListener(this)
                scaleGestureDetector = ScaleGestureDetector(context, listener)
            }
        }
    }

    /**
     * Converts the resolution into an analyzer limit and rebinds if bound; an analyzerFrameSize,
     * when set, still takes priority over this limit.
     */
    override fun setLiveScannerResolution(scannerResolution: CameraLiveScannerResolution) {
        setAnalyzerFrameResolutionLimit(UseCaseResolutionSize.fromAnalyzerResolution(scannerResolution))
        runWhenBound {
            unbindUseCases()
            bindUseCases()
        }
    }

    /**
     * Reads the torch LiveData value, which lags behind enableTorch until the camera reports the
     * new state; false when unbound.
     */
    override fun isFlashEnabled(): Boolean {
        return camera?.cameraInfo?.torchState?.value == TorchState.ON
    }

    override fun isSnapAnimationEnabled(enabled: Boolean) {
        snapAnimationEnabled = enabled
    }

    /**
     * Binds only when the provider exists and the preview is missing or unbound; bindUseCases then
     * rebuilds all three use cases.
     */
    override fun startPreview() {
        val pv = preview
        if (::cameraProvider.isInitialized && (pv == null || !cameraProvider.isBound(pv))) {
            bindUseCases()
        }
    }

    /**
     * The snapshot is posted, so it is taken on a later main-thread pass, after unbindUseCases has
     * already run here; the overlay stays until the next STREAMING state hides it.
     */
    override fun stopPreview() {
        post {
            frozenPreviewOverlay.setImageBitmap(cameraPreviewView.bitmap)
            frozenPreviewOverlay.visibility = VISIBLE
        }
        if (::cameraProvider.isInitialized) {
            unbindUseCases()
        }
    }

    /**
     * Unbinds only the preview, leaving capture and analysis bound and the preview field set;
     * runWhenBound then skips its block because that preview is unbound.
     */
    fun freezePreview() {
        post {
            frozenPreviewOverlay.setImageBitmap(cameraPreviewView.bitmap)
            frozenPreviewOverlay.visibility = VISIBLE
        }

        if (::cameraProvider.isInitialized) {
            cameraProvider.unbind(preview)
        }
    }

    /**
     * startPreview sees the unbound preview and rebuilds every use case, not only the preview.
     */
    fun unfreezePreview() {
        startPreview()
    }

    override fun restartPreview() {
        stopPreview()
        startPreview()
    }

    /**
     * The identity function keeps the lens at the camera's minimum focus distance, applied at the
     * next bind.
     */
    override fun lockMinFocusDistance(lock: Boolean) {
        this.lensFocusDistanceProvider = if (lock) { { it } } else null
    }

    fun setLensFocusDistanceProvider(lensFocusDistanceProvider: ((Float) -> Float)?) {
        this.lensFocusDistanceProvider = lensFocusDistanceProvider
    }

    /**
     * Rejects bounds outside 0.2..100 or a min above the max. Otherwise the range is stored and,
     * when bound, the current zoom is clamped to the overlap of the camera's range and this one: a
     * camera with range 0.6..10 at 8x and a range of 1..5 goes to 5x, while physicalZoom records
     * the unclamped 8.
     */
    override fun setPhysicalZoomRange(zoomRange: ZoomRange): Result<Unit> {
        return if (zoomRange.minZoomRatio !in
            0.2f..100f ||
            zoomRange.maxZoomRatio !in
            0.2f..100f ||
            zoomRange.minZoomRatio > zoomRange.maxZoomRatio
        ) {
            Result.InvalidArgumentError("Invalid zoom range value!")
        } else {
            physicalZoomRange = zoomRange
            // Exceptions from the zoom call are mapped to Result subtypes; when nothing is bound
            // the block is skipped and Success is still returned.
            try {
                runWhenBound {
                    // Missing zoom state reads as ratio 0 and bounds of 1.
                    camera?.let { cam ->
                        val zoomRatio = cam.cameraInfo.zoomState.value?.zoomRatio ?: 0f
                        val maxZoom = min(cam.cameraInfo.zoomState.value?.maxZoomRatio ?: 1f, zoomRange.maxZoomRatio)
                        val minZoom = max(cam.cameraInfo.zoomState.value?.minZoomRatio ?: 1f, zoomRange.minZoomRatio)
                        physicalZoom = zoomRatio
                        cam.cameraControl.setZoomRatio(zoomRatio.coerceIn(minZoom, maxZoom))
                    }
                }
                Result.Success(Unit)
            } catch (failure: Result.Failure) {
                failure
            } catch (e: IOException) {
                Result.IoError(e.message ?: "IO error")
            } catch (e: IllegalStateException) {
                Result.IllegalStateError(e.message ?: "Illegal state error")
            } catch (e: IllegalArgumentException) {
                Result.InvalidArgumentError(e.message ?: "Invalid argument error")
            } catch (e: Throwable) {
                Result.UnknownError(e.message ?: "Unknown error")
            }
        }
    }

    /**
     * Stores the request for reapplication after each bind, then clamps it to the camera range
     * intersected with physicalZoomRange. The nested min/max keep minZoom at or below maxZoom
     * whenever the camera's own min does not exceed its max: camera 0.6..10 with range 2..3 clamps
     * 20 to 3, and with range 0.2..0.4 both bounds become 0.6.
     */
    override fun setPhysicalZoom(zoom: Float) {
        physicalZoom = zoom
        camera?.apply {
            val maxZoomRatio = cameraInfo.zoomState.value?.maxZoomRatio ?: 1f
            val minZoomRatio = cameraInfo.zoomState.value?.minZoomRatio ?: 1f
            val maxZoom = min(maxZoomRatio, max(physicalZoomRange.maxZoomRatio, minZoomRatio))
            val minZoom = max(
                cameraInfo.zoomState.value?.minZoomRatio ?: 1f,
                min(physicalZoomRange.minZoomRatio, maxZoom)
            )

            val convertedZoomLevel = zoom.coerceIn(minZoom, maxZoom)

            cameraControl.setZoomRatio(convertedZoomLevel)
        }
    }

    /**
     * Refreshes sensor orientation and size lists for the new facing, then rebinds, if bound, with
     * a selector for that lens.
     */
    override fun setCameraModule(cameraModule: CameraModule) {
        this.cameraModule = cameraModule
        lensFacing = when (cameraModule) {
            CameraModule.BACK -> CameraSelector.LENS_FACING_BACK
            CameraModule.FRONT -> CameraSelector.LENS_FACING_FRONT
        }
        initSupportedPreviewPictureSizes()
        runWhenBound {
            unbindUseCases()
            bindUseCases()
        }
    }

    /**
     * Sets the picture size for the camera service to take the picture with.
     */
    public fun setPictureSize(pictureSize: Size) {
        // Used for the capture use case at the next bind, unless forceMaxSnappingSize is set.
        this.pictureSize = pictureSize
    }

    /**
     * Sets the frame size for both the Preview and Analyzer streams.
     */
    public fun setCameraFrameSize(frameSize: Size) {
        // Both sizes take effect at the next bind and replace the limit-based selection for their
        // streams.
        previewFrameSize = frameSize
        analyzerFrameSize = frameSize
    }

    /**
     * Sets the frame size for the camera service Preview stream.
     */
    public fun setPreviewFrameSize(frameSize: Size) {
        previewFrameSize = frameSize
    }

    /**
     * Sets the frame resolution limit for the Preview stream.
     */
    public fun setPreviewFrameResolutionLimit(limit: UseCaseResolutionSize) {
        // Only used when no preview frame size is set.
        previewResolutionLimit = limit
    }

    /**
     * Sets the target rotation for the Preview and Analyzer streams.
     */
    public fun setPreviewRotation(rotation: Int) {
        // Overrides the computed rotation for preview and analysis at the next bind; the capture
        // use case keeps the computed one.
        previewRotation = rotation
    }

    /**
     * Sets the frame size for the camera service Analyzer stream.
     */
    public fun setAnalyzerFrameSize(frameSize: Size) {
        analyzerFrameSize = frameSize
    }

    /**
     * Sets the frame resolution limit for the Analyzer stream.
     */
    public fun setAnalyzerFrameResolutionLimit(limit: UseCaseResolutionSize) {
        // Only used when no analyzer frame size is set.
        this.analyzerResolutionLimit = limit
    }

    /**
     * Sets the FPS limit for the analyzer stream.
     */
    override fun setAnalyzerFpsLimit(fps: Float) {
        this.analyzerFpsLimit = fps
    }

    /**
     * Adds 1:1 to the candidate ratios in computeTargetSize and, for a square target, makes
     * applyResolutionLimit filter for square sizes; read at the next bind.
     */
    override fun setSquareFrameSizeEnabled(enabled: Boolean) {
        squareFrameSize = enabled
    }

    /**
     * Enables or disables analyzer (image analysis).
     */
    public fun setAnalyzerEnabled(enabled: Boolean) {
        // Read at the next bind; when disabled the use case is still built but left out of
        // bindToLifecycle.
        analyzerEnabled = enabled
    }

    /**
     * Enables or disables image capture.
     */
    public fun setImageCaptureEnabled(enabled: Boolean) {
        // Same as setAnalyzerEnabled, for the capture use case.
        imageCaptureEnabled = enabled
    }

    override fun setForceMaxSnappingSize(enabled: Boolean) {
        this.forceMaxSnappingSize = enabled
    }

    override fun setForceMaxSnappingQuality(enabled: Boolean) {
        this.forceMaxSnappingQuality = enabled
    }

    override fun setShutterSound(enabled: Boolean) {
        // No-op.
    }

    /**
     * Read by bindUseCases, so it applies at the next bind.
     */
    override fun setSnappingAutoAdjustment(enabled: Boolean) {
        this.snappingAutoAdjustment = enabled
    }

    /**
     * Passes the level straight through as a zoom ratio.
     */
    override fun setUiZoomLevel(zoomLevel: Float) {
        setPhysicalZoom(zoomLevel)
    }

    /**
     * Rotation is re-read 500 ms later; updateTargetRotation returns early if the view was
     * detached in the meantime.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        postDelayed({ updateTargetRotation() }, 500L)
    }

    /**
     * A new size changes the polygon view scaling, so it is recomputed from the attached preview
     * resolution.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutPreviewForSurface()
    }

    /**
     * Drawn after the children so the circle sits above the preview; the radius is right minus
     * centerX, 75 px for the rect built in onFocusTouch.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        touchFocusRect?.let {
            canvas.drawCircle(
                it.centerX().toFloat(),
                it.centerY().toFloat(),
                it.right - it.centerX().toFloat(),
                finderPaint
            )
        }
    }

    override val finderViewId: Int
        get() = finderViewHandler.finderViewId

    /**
     * When the application context implements GalleroCameraXConfigProvider, its
     * getCameraTargetRotation decides from the display and the sensor orientation; otherwise the
     * display's Surface rotation constant is used. Both paths need cameraPreviewView.display to be
     * non-null.
     */
    private fun getRotationForUseCases(): Int {
        if (context.applicationContext is GalleroCameraXConfigProvider) {
            return GalleroCameraXConfigProvider.getCameraTargetRotation(
                cameraPreviewView.display,
                cameraSensorOrientation
            )
        }
        return cameraPreviewView.display.rotation
    }

    /**
     * Finds the first Camera2 id whose LENS_FACING equals lensFacing, which works because CameraX
     * and Camera2 use the same lens-facing values. It then writes autofocus off and a fixed
     * LENS_FOCUS_DISTANCE into the Preview builder through Camera2Interop. A missing minimum focus
     * distance reads as 0f, which in Camera2 diopters means infinity.
     */
    private fun setLensFocusDistance(useCaseBuilder: Preview.Builder) {
        val cameraManager = cameraManager ?: return
        val cameraIdList = cameraManager.cameraIdList
        // Search for a current lens facing ID
        var cameraId: String? = null
        for (id in cameraIdList) {
            val currentManager = this.cameraManager
            if (currentManager == null) {
                cameraId = id
                break
            }
            val internalLensFacing = currentManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
            if (internalLensFacing != null && internalLensFacing == lensFacing) {
                cameraId = id
                break
            }
        }
        if (cameraId != null) {
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)
            var focusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f
            lensFocusDistanceProvider?.let { focusDistance = it(focusDistance) }
            val extender = Camera2Interop.Extender(useCaseBuilder)
            extender.setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
            extender.setCaptureRequestOption(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance)
        }
    }

    /**
     * Looks for finderViewId in the parent, then in the grandparent; the cache is overwritten even
     * when the found view is not an IFinderView, in which case it becomes null.
     */
    private fun getFinderView(): IFinderView? {
        val container = this.parent as? ViewGroup ?: return null

        var fv = container.findViewById<View>(finderViewId)
        if (fv == null) {
            val parentContainer = container.parent as? ViewGroup ?: return null
            fv = parentContainer.findViewById<View>(finderViewId) ?: return null
        }

        val finderView = fv as? IFinderView

        this.finderView = finderView // cache for later use
        return finderView
    }

    /**
     * Returns the finder rectangle relative to the visible preview, each coordinate in the range 0..1.
     */
    internal fun calculateFinderRectF(
        previewWidth: Int,
        previewHeight: Int,
        previewMode: CameraPreviewMode
    ): RectF? {
        // Paddings come either from finderCoreMath against this view, or from an attached, visible
        // FinderOverlayView against its container. The preview is then scaled the way the chosen
        // mode implies and centred, and the finder edges are mapped into that scaled frame.
        if (parent == null) return null
        val drawingRect = Rect()
        val coreMath = finderCoreMath
        val viewWidth: Int
        val viewHeight: Int
        val finderRect: Rect
        if (coreMath != null) {
            viewWidth = measuredWidth
            viewHeight = measuredHeight
            finderRect = Rect(
                coreMath.overlayLeftPadding,
                coreMath.overlayTopPadding,
                viewWidth - coreMath.overlayRightPadding,
                viewHeight - coreMath.overlayBottomPadding
            )
        } else {
            // Fall back to the finder overlay view found next to this view
            val overlayView = finderView as? FinderOverlayView
            val overlayCoreMath = overlayView?.finderCoreMath
            if (overlayView == null || overlayCoreMath == null || !overlayView.isAttachedToWindow ||
                overlayView.visibility != VISIBLE
            ) {
                return null
            }
            // The cast assumes the overlay has a ViewGroup parent; the overlay's drawing rect is
            // shifted into the container's coordinates so the paddings apply at its real position.
            val container = overlayView.parent as ViewGroup
            viewWidth = container.measuredWidth
            viewHeight = container.measuredHeight
            overlayView.getDrawingRect(drawingRect)
            container.offsetDescendantRectToMyCoords(overlayView, drawingRect)
            finderRect = Rect(
                overlayCoreMath.overlayLeftPadding + drawingRect.left,
                overlayCoreMath.overlayTopPadding + drawingRect.top,
                drawingRect.right - overlayCoreMath.overlayRightPadding,
                drawingRect.bottom - overlayCoreMath.overlayBottomPadding
            )
        }
        val previewHeightD = previewHeight.toDouble()
        val heightRatio = viewHeight / previewHeightD
        val previewWidthD = previewWidth.toDouble()
        val widthRatio = viewWidth / previewWidthD
        val scaledWidth: Int
        val scaledHeight: Int
        // Example, FILL_IN: a 1080x1920 view over a 1080x1440 preview gives heightRatio 1.333 and
        // widthRatio 1, so it scales by height to 1440x1920; offsetX is 180, and a finder left
        // edge at 100 maps to (180 + 100) / 1440 = 0.194.
        val scaleByWidth = if (previewMode == CameraPreviewMode.FILL_IN) {
            !(heightRatio > widthRatio)
        } else {
            heightRatio > widthRatio
        }
        if (scaleByWidth) {
            scaledHeight = (previewHeightD * widthRatio).toInt()
            scaledWidth = viewWidth
        } else {
            scaledWidth = (previewWidthD * heightRatio).toInt()
            scaledHeight = viewHeight
        }
        // In FIT_IN the scaled frame is smaller than the view, so the offset is negative: the same
        // view gives a 1080x1440 frame and offsetY -240, and a finder top at 100 clamps to 0.
        val offsetX = (scaledWidth - viewWidth) / 2
        val offsetY = (scaledHeight - viewHeight) / 2
        val top = clampToUnit((offsetY + finderRect.top) / scaledHeight.toFloat())
        val left = clampToUnit((offsetX + finderRect.left) / scaledWidth.toFloat())
        val bottom = clampToUnit((offsetY + finderRect.bottom) / scaledHeight.toFloat())
        val right = clampToUnit((offsetX + finderRect.right) / scaledWidth.toFloat())
        return RectF(left, top, right, bottom)
    }

    /**
     * Returns the part of the preview visible in this view, each coordinate in the range 0..1.
     */
    internal fun calculateVisibleRectF(
        previewWidth: Int,
        previewHeight: Int,
        previewMode: CameraPreviewMode
    ): RectF {
        // FIT_IN shows the whole frame, while FILL_IN crops the overflowing axis evenly on both
        // sides. A 1080x1920 view over a 1080x1440 preview scales to 1440x1920 with offsetX 180,
        // giving left 0.125, right 0.875, top 0 and bottom 1.
        if (previewMode == CameraPreviewMode.FIT_IN) {
            return RectF(0f, 0f, 1f, 1f)
        }
        val viewWidth = measuredWidth
        val viewHeight = measuredHeight
        val previewHeightD = previewHeight.toDouble()
        val heightRatio = viewHeight / previewHeightD
        val previewWidthD = previewWidth.toDouble()
        val widthRatio = viewWidth / previewWidthD
        val scaledWidth: Int
        val scaledHeight: Int
        if (heightRatio > widthRatio) {
            scaledWidth = (previewWidthD * heightRatio).toInt()
            scaledHeight = viewHeight
        } else {
            scaledHeight = (previewHeightD * widthRatio).toInt()
            scaledWidth = viewWidth
        }
        val offsetX = (scaledWidth - viewWidth) / 2
        val offsetY = (scaledHeight - viewHeight) / 2
        val top = clampToUnit(offsetY / scaledHeight.toFloat())
        val left = clampToUnit(offsetX / scaledWidth.toFloat())
        val bottom = clampToUnit((scaledHeight - offsetY) / scaledHeight.toFloat())
        val right = clampToUnit((scaledWidth - offsetX) / scaledWidth.toFloat())
        return RectF(left, top, right, bottom)
    }

    /**
     * Uses the factory built from the bound preview, so nothing happens before the first bind; AF,
     * AE and AWB are metered at the centre and auto-cancelled after 5 s. The finally block calls
     * the listener even when get() throws, so the capture chain in takePicture continues after a
     * failed or cancelled focus.
     */
    private fun focusAtCenter(autofocusListener: AutofocusListener?) {
        val point = meteringPointFactory?.createPoint(0.5F, 0.5F, 0.5f)
        point?.let {
            val action = FocusMeteringAction.Builder(
                it,
                FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE or FocusMeteringAction.FLAG_AWB
            )
                .setAutoCancelDuration(5, TimeUnit.SECONDS)
                .build()
            val future = camera?.cameraControl?.startFocusAndMetering(action)
            if (!ioExecutor.isShutdown && future != null) {
                future.addListener(
                    {
                        try {
                            future.get()
                        } catch (e: Exception) {
                            logger.logException(e)
                        } finally {
                            autofocusListener?.onAutoFocusCompleted()
                        }
                    },
                    ioExecutor
                )
            }
        }
    }

    /**
     * Runs the block synchronously only when the provider exists and the current preview is bound;
     * otherwise the block is dropped, not queued.
     */
    private fun runWhenBound(block: () -> Unit) {
        if (!::cameraProvider.isInitialized) return
        val pv = preview ?: return
        if (cameraProvider.isBound(pv)) block()
    }

    /**
     * Fades the overlay over 250 ms, then hides it, restores alpha 1 for the next freeze and
     * recycles the snapshot bitmap; an overlay that is not visible is left alone.
     */
    private fun hideFrozenPreview() {
        val overlay = frozenPreviewOverlay
        if (overlay.visibility == VISIBLE) {
            overlay.animate()
                .setDuration(250)
                .alpha(0f)
                .withEndAction {
                    overlay.visibility = GONE
                    overlay.alpha = 1f
                    (overlay.drawable as BitmapDrawable?)?.bitmap?.recycle()
                    overlay.setImageBitmap(null)
                }
                .start()
        }
    }

    /**
     * Picks the first camera id facing lensFacing, records its sensor orientation and collects
     * output sizes; with no matching id, the previous values stay.
     */
    private fun initSupportedPreviewPictureSizes() {
        val cameraManager = cameraManager ?: return
        val cameraIdList = cameraManager.cameraIdList ?: return
        // Search for a current lens facing ID
        var cameraId: String? = null
        for (id in cameraIdList) {
            val currentManager = this.cameraManager
            if (currentManager == null) {
                cameraId = id
                break
            }
            val characteristics = currentManager.getCameraCharacteristics(id)
            val internalLensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
            if (internalLensFacing != null && internalLensFacing == lensFacing) {
                cameraId = id
                break
            }
        }
        if (cameraId != null) {
            // Get current camera characteristics by the current lens facing ID
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)
            val sensorOrientation =
                characteristics[CameraCharacteristics.SENSOR_ORIENTATION]
            // Null when the key is missing; GalleroCameraXConfigProvider then receives null.
            this.cameraSensorOrientation = sensorOrientation
            val streamConfigurationMap = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
            )
            // Preview sizes are those offered for a SurfaceHolder target. Picture sizes join the
            // ImageReader sizes with the high-resolution JPEG sizes (API 23 and up), duplicates
            // included, and both lists are sorted with SizeAreaDescendingComparator.
            val supportedOutputSizes =
                streamConfigurationMap?.getOutputSizes(SurfaceHolder::class.java)
            this.supportedPreviewSizes = if (streamConfigurationMap == null || supportedOutputSizes == null) {
                emptyArray()
            } else supportedOutputSizes.sortedWith(
                SizeAreaDescendingComparator()
            ).toTypedArray()
            val pictureOutputSizesForYuvFormat =
                streamConfigurationMap?.getOutputSizes(ImageReader::class.java)
                    ?: emptyArray()
            val pictureOutputSizesForJpegFormat =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    streamConfigurationMap?.getHighResolutionOutputSizes(ImageFormat.JPEG)
                        ?: emptyArray()
                } else {
                    emptyArray()
                }
            this.supportedPictureSizes = pictureOutputSizesForYuvFormat
                .plus(pictureOutputSizesForJpegFormat)
                .sortedWith(
                    SizeAreaDescendingComparator()
                ).toTypedArray()
        }
    }

    /**
     * Also re-lays-out the polygon view, since a rotation can swap which side of the preview is
     * longer.
     */
    private fun updateTargetRotation() {
        if (!isAttachedToWindow) return
        val rotation = getRotationForUseCases()
        preview?.targetRotation = rotation
        imageCapture?.targetRotation = rotation
        imageAnalysis?.targetRotation = rotation
        layoutPreviewForSurface()
    }

    /**
     * Paint.setColor also sets alpha, so the white set by onFocusTouch is opaque again. The first
     * result after a touch tints the circle green or red and hides it one second later unless a
     * newer touch has reset it to white; a result arriving after the colour has already changed
     * hides it at once.
     */
    private fun setFinderTouchColor(success: Boolean) {
        touchFocusRect?.let {
            if (finderPaint.color == Color.WHITE) {
                val color = if (success) {
                    android.R.color.holo_green_light
                } else {
                    android.R.color.holo_red_light
                }
                finderPaint.color = ContextCompat.getColor(context, color)
                invalidate()
                this.postDelayed({
                    if (finderPaint.color != Color.WHITE) {
                        finderPaint.alpha = 0
                        invalidate()
                    }
                }, 1000)
            } else {
                finderPaint.alpha = 0
                invalidate()
            }
        }
    }

    /**
     * Asynchronous: the listener runs on the main thread and binds only if the view is still
     * attached, so a quick detach leaves cameraProvider unset.
     */
    private fun requestCameraProvider() {
        val cameraProviderFuture =
            ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener(
            {
                if (isAttachedToWindow) {
                    cameraProvider = cameraProviderFuture.get()
                    bindUseCases()
                }
            },
            ContextCompat.getMainExecutor(context)
        )
    }

    /**
     * Starts from a selector for lensFacing; with snappingAutoAdjustment the extension lookup is
     * asynchronous, and binding happens in its main-thread listener, again only while attached.
     */
    private fun bindUseCases() {
        if (!isAttachedToWindow) return
        var cameraSelector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()

        if (snappingAutoAdjustment) {
            val extensionsManagerFuture =
                ExtensionsManager.getInstanceAsync(
                    context.applicationContext,
                    cameraProvider
                )
            extensionsManagerFuture.addListener(
                {
                    if (isAttachedToWindow) {
                        // An extension is used only if it is available for this selector and
                        // either supports ImageAnalysis or the analyzer is disabled; when neither
                        // AUTO nor HDR qualifies, the plain selector is bound.
                        val extensionsManager = extensionsManagerFuture.get()
                        // Prefer the AUTO extension, then HDR; both must support analysis if the analyzer is on
                        if ((extensionsManager.isImageAnalysisSupported(cameraSelector, ExtensionMode.AUTO) ||
                                    !analyzerEnabled) &&
                            extensionsManager.isExtensionAvailable(cameraSelector, ExtensionMode.AUTO)
                        ) {
                            cameraSelector = extensionsManager.getExtensionEnabledCameraSelector(
                                cameraSelector,
                                ExtensionMode.AUTO
                            )
                        } else if ((extensionsManager.isImageAnalysisSupported(cameraSelector, ExtensionMode.HDR) ||
                                    !analyzerEnabled) &&
                            extensionsManager.isExtensionAvailable(cameraSelector, ExtensionMode.HDR)
                        ) {
                            cameraSelector = extensionsManager.getExtensionEnabledCameraSelector(
                                cameraSelector,
                                ExtensionMode.HDR
                            )
                        }
                        bindCameraUseCases(cameraSelector)
                    }
                },
                ContextCompat.getMainExecutor(context)
            )
        } else {
            bindCameraUseCases(cameraSelector)
        }
    }

    /**
     * Always unbinds the previous use cases before building new ones, so each bind replaces the
     * preview, imageCapture and imageAnalysis objects entirely.
     */
    private fun bindCameraUseCases(cameraSelector: CameraSelector) {
        if (!isAttachedToWindow || cameraPreviewView.display == null) return
        val rotation = getRotationForUseCases()
        unbindUseCases()

        // Set up the preview use case to display camera preview.
        preview = Preview.Builder()
            .setTargetRotation(previewRotation ?: rotation)
            .apply {
                // Preview uses previewRotation when set, otherwise the computed rotation, and
                // previewFrameSize when set, otherwise the previewResolutionLimit-based selection.
                logger.d(TAG, "About to set image sizes for ${toLogString()}")
                applyResolutionSelector(
                    size = previewFrameSize,
                    resolutionLimit = previewResolutionLimit
                )

                // The lens focus override is applied to the preview builder only.
                lensFocusDistanceProvider?.let {
                    setLensFocusDistance(this)
                }
            }
            .build()

        // Set up the capture use case to allow users to take photos.
        imageCapture = ImageCapture.Builder()
            .setTargetRotation(rotation)
            .setJpegQuality(HIGHEST_JPEG_QUALITY)
            .setIoExecutor(ioExecutor)
            .apply {
                // Maximize-quality favours image quality over shutter delay; minimize-latency does
                // the reverse.
                if (forceMaxSnappingQuality) {
                    setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                } else {
                    setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                }
                logger.d(TAG, "About to set image sizes for ${toLogString()}")
                // Capture uses pictureSize if set, else the Max4K limit; with forceMaxSnappingSize
                // it goes to the highest-available branch of applyResolutionSelector whatever size
                // or limit is passed.
                applyResolutionSelector(
                    size = pictureSize,
                    resolutionLimit = if (forceMaxSnappingSize) {
                        UseCaseResolutionSize.MaxUncap
                    } else {
                        UseCaseResolutionSize.Max4K
                    },
                    forceIgnoreCustomSizeSettings = forceMaxSnappingSize
                )
            }
            .build()

        // ImageAnalysis
        imageAnalysis = ImageAnalysis.Builder()
            .setTargetRotation(previewRotation ?: rotation)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .apply {
                // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is still busy, so
                // frameAnalyzer always gets the newest one and the camera does not wait on it.
                logger.d(TAG, "About to set image sizes for ${toLogString()}")
                applyResolutionSelector(
                    size = analyzerFrameSize,
                    resolutionLimit = analyzerResolutionLimit,
                )
            }
            .build()
            .also {
                // The analyzer is attached even when analyzerEnabled is false; the use case is
                // just not bound.
                it.setAnalyzer(analyzerExecutor, frameAnalyzer)
            }

        try {
            // Without an owner the method returns here, leaving the new use cases built but
            // unbound and camera at its previous value; runWhenBound blocks then skip until
            // startPreview binds again.
            val owner = lifecycleOwner ?: return
            // Attach use cases to the camera with the same lifecycle owner
            camera = cameraProvider.bindToLifecycle(
                owner,
                cameraSelector,
                *listOfNotNull(
                    preview,
                    imageCapture.takeIf { imageCaptureEnabled },
                    imageAnalysis.takeIf { analyzerEnabled },
                ).toTypedArray()
            )
            // The surface provider is attached only after binding; the stream it starts is what
            // drives previewStreamObserver to STREAMING.
            logger.d(TAG, "CameraX useCases bound.")

            // Attach the preview to view
            preview?.setSurfaceProvider(cameraPreviewView.surfaceProvider)

            imageCapture?.resolutionInfo?.resolution?.let { res ->
                LoggerProvider.getLogger().d(
                    TAG,
                    "Selected image capture size: width=${res.width}, height=${res.height}"
                )
            }

            imageAnalysis?.resolutionInfo?.resolution?.let { res ->
                LoggerProvider.getLogger().d(
                    TAG,
                    "Selected image analysis size: width=${res.width}, height=${res.height}"
                )
            }

            // A requested zoom is reapplied on a later main-thread pass, clamped by
            // setPhysicalZoom against the new camera's range.
            if (physicalZoom != -1f) {
                post {
                    setPhysicalZoom(physicalZoom)
                }
            }

            layoutPreviewForSurface()

            preview?.let {
                // Metering points from this factory are normalised 0..1 over the preview's own
                // surface.
                meteringPointFactory = SurfaceOrientedMeteringPointFactory(1f, 1f, it)
            }

            // Re-enabled on every bind while orientation is locked and picture orientation is not.
            if (orientationLocked && !lockPictureOrientation) orientationListener?.enable()

            // Replaced on each bind. With pinch enabled, multi-pointer events go to the scale
            // detector and single-pointer ones to tap focus; every event is consumed.
            cameraPreviewView.setOnTouchListener { _, event ->
                if (pinchToZoomEnabled.get() && event.pointerCount > 1) {
                    scaleGestureDetector?.onTouchEvent(event)
                } else {
                    onFocusTouch(event)
                }
                true
            }
        } catch (exception: Exception) {
            // bindToLifecycle throws when no camera matches the selector or the use case
            // combination is unsupported; the failure is only logged, and camera keeps its
            // previous value.
            logger.logException(exception)
        }
    }

    /**
     * Returns early until a preview is bound, since only then is the attached surface resolution
     * known.
     */
    private fun layoutPreviewForSurface() {
        // Apply the preview scaling to the polygon view and pass the preview size to the finder
        val attachedSurfaceResolution = preview?.attachedSurfaceResolution ?: return

        LoggerProvider.getLogger().d(
            TAG,
            "Selected preview size: width=${attachedSurfaceResolution.width}, height=${attachedSurfaceResolution.height}"
        )
        val angle = ScaleTypeTransform.rotationDegreesFromSurfaceRotation(
            cameraPreviewView.display.rotation
        )

        // The size is swapped so its long side follows the display: at 0 or 180 degrees a
        // 1920x1080 surface becomes 1080x1920, while at 90 or 270 it stays 1920x1080.
        val previewSize =
            if (
                angle.let { it == 0 || it == 180 } &&
                attachedSurfaceResolution.width > attachedSurfaceResolution.height ||
                angle.let { it == 90 || it == 270 } &&
                attachedSurfaceResolution.height > attachedSurfaceResolution.width
            ) {
                Size(
                    attachedSurfaceResolution.height,
                    attachedSurfaceResolution.width
                )
            } else attachedSurfaceResolution

        // Modify `IFinderCoreMath` params
        if (this.parent != null) {
            (this.finderCoreMath ?: getFinderView()?.finderCoreMath)?.setCameraParameters(
                previewSize.width,
                previewSize.height,
                previewMode
            )
        }

        // The polygon view is looked up among this view's children first, then among its siblings;
        // without one, the method ends after updating the finder math.
        val containerChild =
            (this.children.find { it is BasePolygonView }
                ?: (this.parent as? ViewGroup)?.children?.find { it is BasePolygonView })
                ?: return

        // The returned pair scales width and height; the polygon is resized to the scaled preview
        // and centred by translation, so a (1, 1.333) scale on a 1080x1920 view gives 1080x2560
        // and translationY -320.
        val scale = when (previewMode) {
            CameraPreviewMode.FIT_IN -> ScaleTypeTransform.getFitScaleWithBufferAspectRatio(
                this,
                previewSize
            )

            CameraPreviewMode.FILL_IN -> ScaleTypeTransform.getFillScaleWithBufferAspectRatio(
                this,
                previewSize
            )
        }

        val mw = measuredWidth.toFloat()
        val mh = measuredHeight.toFloat()
        val scaledWidth = (mw * scale.first)
        val scaledHeight = (mh * scale.second)
        // The cast requires the polygon view's layout params to be FrameLayout.LayoutParams.
        val lp = containerChild.layoutParams as LayoutParams
        lp.width = scaledWidth.toInt()
        lp.height = scaledHeight.toInt()
        containerChild.layoutParams = lp
        containerChild.translationX = (mw - scaledWidth) / 2
        containerChild.translationY = (mh - scaledHeight) / 2
    }

    /**
     * resolutionLimit is only consulted on the last branch, so it has no effect when a size is
     * given or the force flag is on.
     */
    private fun ImageOutputConfig.Builder<*>.applyResolutionSelector(
        size: Size?,
        resolutionLimit: UseCaseResolutionSize,
        forceIgnoreCustomSizeSettings: Boolean = false
    ) {
        // A custom size is used unless the force flag asks to ignore it; forcing then always
        // reaches the highest-available branch.
        when {
            // The strategy prefers the requested size, then the nearest larger and then the
            // nearest smaller supported size; the filter narrows the list to the exact size only
            // when the camera offers it.
            size != null && !forceIgnoreCustomSizeSettings -> {
                val resolutionStrategy = ResolutionStrategy(
                    size,
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                )
                setResolutionSelector(
                    ResolutionSelector.Builder()
                        .setResolutionStrategy(resolutionStrategy)
                        .setResolutionFilter { sizes, _ ->
                            // Keep only the exact custom size when the camera supports it
                            sizes.filter { it == size }.ifEmpty { sizes }
                        }
                        .build()
                )
                logger.d(TAG, "ResolutionSelector set with custom size: $size")
            }

            // Ignores both size and limit and prefers the largest output even at a lower capture
            // rate.
            forceIgnoreCustomSizeSettings -> {
                setResolutionSelector(
                    ResolutionSelector
                        .Builder()
                        .setResolutionStrategy(ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY)
                        .setAllowedResolutionMode(ResolutionSelector.PREFER_HIGHER_RESOLUTION_OVER_CAPTURE_RATE)
                        .build()
                )
            }

            else -> {
                applyResolutionLimit(resolutionLimit = resolutionLimit)
            }
        }
    }

    /**
     * Preview targets the size closest to computeTargetSize's result, while capture and analysis
     * take the highest available size; all are first cut down by resolutionLimit's area. For
     * analysis with FullHD (2,073,600 px) and 16:9, a 2560x1440 size is filtered out and the
     * largest remaining 16:9 size is chosen.
     */
    private fun ImageOutputConfig.Builder<*>.applyResolutionLimit(
        resolutionLimit: UseCaseResolutionSize,
    ) {
        // targetSize always has a ratio of 4:3, 16:9 or 1:1, so the 5:3 test below only tells
        // whether 16:9 was chosen there: a 1080x2280 view yields 2280x1282, ratio 1.778, and picks
        // 16:9.
        val targetSize = computeTargetSize()

        // Use the configured aspect ratio, otherwise 16:9 for views wider than 5:3 and 4:3 for the rest
        val aspectRatio = previewAspectRatio
            .takeUnless { it == AspectRatio.RATIO_DEFAULT }
            ?: run {
                // 5:3 lies between 4:3 (1.333) and 16:9 (1.777); a
                // 1080x2280 view gives 2.11, so it picks 16:9, while a 1536x2048 tablet view gives
                // 1.333 and picks 4:3.
                if (targetSize.width.toDouble() / targetSize.height > 5.0 / 3) {
                    AspectRatio.RATIO_16_9
                } else {
                    AspectRatio.RATIO_4_3
                }
            }

        val tagForLogging = toLogString()
        // The square branch needs both squareFrameSize and a square target, which
        // computeTargetSize returns only when 1:1 is the nearest ratio or the view is unmeasured.
        val resolutionSelector = if (squareFrameSize && targetSize.width == targetSize.height) {
            // Square target -> pick a supported square size
            ResolutionSelector.Builder()
                .setResolutionStrategy(
                    ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY
                )
                .setResolutionFilter { sizes, _ ->
                    filterSquareSizesByLimit(tagForLogging, resolutionLimit, sizes)
                }
                .setAllowedResolutionMode(ResolutionSelector.PREFER_HIGHER_RESOLUTION_OVER_CAPTURE_RATE)
                .build()
        } else {
            // FALLBACK_RULE_AUTO lets CameraX use another ratio when the device offers no sizes in
            // the preferred one.
            val aspectRatioStrategy = AspectRatioStrategy(
                aspectRatio,
                AspectRatioStrategy.FALLBACK_RULE_AUTO
            )

            val previewResolutionStrategy = if (this is Preview.Builder) {
                ResolutionStrategy(
                    targetSize,
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                )
            } else {
                ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY
            }

            ResolutionSelector
                .Builder()
                .setAspectRatioStrategy(aspectRatioStrategy)
                .setResolutionStrategy(previewResolutionStrategy)
                .setResolutionFilter { sizes, _ ->
                    filterSizesByLimit(tagForLogging, resolutionLimit, sizes)
                }
                .setAllowedResolutionMode(ResolutionSelector.PREFER_HIGHER_RESOLUTION_OVER_CAPTURE_RATE)
                .build()
        }

        setResolutionSelector(resolutionSelector)
    }

    /**
     * Calculate a target size to guide automatic size selection.
     * Helps the camera service to select a preview size similar to the size of the area occupied by the view.
     */
    private fun computeTargetSize(): Size {
        // Uses the longer measured side as width, so the result does not depend on orientation,
        // then picks the candidate ratio nearest the view's and derives the height. A 1080x2280
        // view (2.111) is nearer 16:9 than 4:3 and yields 2280x1282, and a 2048x1536 view yields
        // 2048x1536. Before measurement both sides are 0, the ratio is NaN, no comparison
        // succeeds, and the result is 0x0.
        val width = max(measuredWidth, measuredHeight)
        val height = min(measuredWidth, measuredHeight)
        val viewAspectRatio = width.toDouble() / height
        val possibleAspectRatios = if (squareFrameSize) {
            listOf(
                4.0 / 3,
                16.0 / 9,
                1.0,
            )
        } else {
            listOf(
                4.0 / 3,
                16.0 / 9,
            )
        }

        // reduce keeps the earlier candidate on a tie, so 4:3 wins a tie against 16:9.
        val resultAspectRatio = possibleAspectRatios.reduce { prev, item ->
            if (abs(item - viewAspectRatio) < abs(prev - viewAspectRatio)) item else prev
        }

        return Size(width, (width / resultAspectRatio).toInt())
    }

    /**
     * Detaches the surface before unbinding and clears the analyzer; camera is left as it is.
     * Callers must have cameraProvider initialised, since reading the lateinit otherwise throws.
     */
    private fun unbindUseCases() {
        preview?.setSurfaceProvider(null)
        cameraProvider.unbind(
            *listOfNotNull(preview, imageCapture, imageAnalysis).toTypedArray()
        )
        imageAnalysis?.clearAnalyzer()
        imageAnalysis = null
        preview = null
        imageCapture = null
    }

    /**
     * Only ACTION_DOWN starts a focus. The drawn circle is reset to opaque white and centred on
     * the touch with a 75 px radius, while PreviewView's own factory maps the touch to a metering
     * point.
     */
    private fun onFocusTouch(event: MotionEvent) {
        if (event.action != MotionEvent.ACTION_DOWN) return
        if (!autoFocusOnTouch) return

        // The preview on screen is already mirrored for the front camera, so the circle is drawn
        // where the touch is; the metering point factory takes care of the mirroring.
        val tx = event.x
        val ty = event.y

        finderPaint.color = ContextCompat.getColor(context, android.R.color.white)
        touchFocusRect = Rect(
            /* left = */ (tx - 75f).toInt(),
            /* top = */ (ty - 75f).toInt(),
            /* right = */ (tx + 75f).toInt(),
            /* bottom = */ (ty + 75f).toInt()
        )
        invalidate()

        val factory = cameraPreviewView.meteringPointFactory
        val point = factory.createPoint(event.x, event.y)

        val action = FocusMeteringAction.Builder(
            point,
            FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE or FocusMeteringAction.FLAG_AWB
        )
            .setAutoCancelDuration(5, TimeUnit.SECONDS)
            .build()
        val future = camera?.cameraControl?.startFocusAndMetering(action)
        // The result is read on ioExecutor and handed to the main thread, where the paint is
        // changed and invalidate is called; a cancelled or failed future, for instance when a
        // newer focus request supersedes it, shows red.
        if (!ioExecutor.isShutdown && future != null) {
            future.addListener(
                {
                    cameraPreviewView.post {
                        try {
                            showFocusResult(future.get().isFocusSuccessful)
                        } catch (e: Exception) {
                            logger.logException(e)
                            showFocusResult(false)
                        }
                    }
                },
                ioExecutor
            )
        }
    }

    private fun showFocusResult(success: Boolean) {
        setFinderTouchColor(success)
    }

    /**
     * Translates lifecycle events of whichever owner it observes: ON_START becomes onResume and
     * ON_STOP becomes onPause. On ON_DESTROY it unsubscribes from that lifecycle but stays in
     * cameraStateCallbacks, so a later owner picked up by lifecycleOwner subscribes it again.
     */
    inner class CameraStateCallbackWrapper(val stateCallback: CameraStateCallback) :
        LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            LoggerProvider.getLogger()
                .d(TAG, "CameraStateCallbackWrapper received lifecycle event: $event, source: $source")
            when (event) {
                Lifecycle.Event.ON_START -> stateCallback.onResume()
                Lifecycle.Event.ON_STOP -> stateCallback.onPause()
                Lifecycle.Event.ON_DESTROY -> source.lifecycle.removeObserver(this)
                else -> Unit
            }
        }
    }

    companion object {
        private const val TAG = "GalleroCameraXView"
        /**
         * Highest value setJpegQuality accepts.
         */
        private const val HIGHEST_JPEG_QUALITY = 100

        /**
         * Quarter-turn angles in degrees, in increasing order; public and mutable as a JVM field.
         */
        @JvmField
        val ROTATION_DEGREES = intArrayOf(0, 90, 180, 270)

        /**
         * Builds a label from the builder's class name: Preview.Builder gives "Preview use case",
         * and a class without a qualified name gives "Unknown".
         */
        private fun ImageOutputConfig.Builder<*>.toLogString(): String {
            return this::class.qualifiedName
                ?.substringBeforeLast(".Builder")
                ?.substringAfterLast(".")
                ?.let { "$it use case" }
                ?: "Unknown"
        }

        /**
         * Products are computed in Long, so the area comparison stays exact for any Int
         * dimensions.
         */
        private fun filterByResolutionLimit(
            sizes: List<Size>,
            resolutionLimit: UseCaseResolutionSize
        ): List<Size> =
            sizes.filter {
                it.width.toLong() * it.height <=
                        resolutionLimit.resolution.width.toLong() * resolutionLimit.resolution.height
            }

        private fun filterSizesByLimit(
            tag: String,
            resolutionLimit: UseCaseResolutionSize,
            sizes: List<Size>
        ): List<Size> {
            LoggerProvider.getLogger().d(TAG, "$tag called with supported sizes: $sizes")
            // If every supported size exceeds the limit, the full list is returned so CameraX
            // still has something to choose.
            val filtered = filterByResolutionLimit(sizes, resolutionLimit).ifEmpty { sizes }
            LoggerProvider.getLogger().d(TAG, "$tag called with filtered sizes: $filtered")
            return filtered
        }

        private fun filterSquareSizesByLimit(
            tag: String,
            resolutionLimit: UseCaseResolutionSize,
            sizes: List<Size>
        ): List<Size> {
            LoggerProvider.getLogger().d(TAG, "$tag called with supported sizes: $sizes")
            val limited = filterByResolutionLimit(sizes, resolutionLimit)
            // Falls back in three steps: square sizes within the limit, then any size within the
            // limit, then every supported size.
            val filtered = limited.filter { it.width == it.height }.ifEmpty { limited }.ifEmpty { sizes }
            LoggerProvider.getLogger().d(TAG, "$tag called with filtered sizes: $filtered")
            return filtered
        }

        /**
         * NaN passes through unchanged, since both comparisons are false; this happens when a
         * scaled side is 0 and the numerator is 0.
         */
        private fun clampToUnit(value: Float): Float {
            if (value < 0f) return 0f
            if (value > 1f) return 1f
            return value
        }
    }

}
