/*
 * Emulates a camera preview inside a FrameLayout by loading still image files from disk, sizing a
 * preview to them and handing each frame to the attached frame handlers. Attaching or resuming
 * calls startPreview, which launches calculatePreviewSize on the lifecycle scope; that measures
 * the view and starts FrameLoop, either at once or after the first layout. loadFrameImage waits
 * for a frame file, decodes and downscales it, sets the preview size for the current preview mode
 * and adjusts nested views on the main thread. deliverFrame maps the finder area into frame
 * pixels, crops once per cropping mode and offers the images to handlers in order until one
 * returns true. The private hasError flag, set by showError, stops preview, loading and restarts,
 * and most real camera controls do nothing here.
 */
package io.gallero.sdk.ui.camera.mock

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.core.net.toUri
import androidx.core.view.children
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import fenrizo.ErrorHintPoster
import fenrizo.FrameLoop
import fenrizo.NestedViewsAdjuster
import fenrizo.PictureCaptureTask
import io.gallero.common.Result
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
import io.gallero.sdk.camera.ZoomRange
import io.gallero.sdk.camera.databinding.GalleroFenriZoViewBinding
import io.gallero.sdk.image.EncryptionMode
import io.gallero.sdk.image.ImageRef
import io.gallero.sdk.image.PathImageLoadOptions
import io.gallero.sdk.imagemanipulation.GalleroSdkImageManipulator
import io.gallero.sdk.ui.BasePolygonView
import io.gallero.sdk.ui.camera.CameraLiveScannerResolution
import io.gallero.sdk.ui.camera.CameraStateCallbackWrapper
import io.gallero.sdk.ui.camera.FinderOverlayView
import io.gallero.sdk.ui.camera.IGalleroCameraView
import io.gallero.sdk.ui.camera.GalleroCameraXView
import io.gallero.sdk.ui.camera.UiZoomDelegate
import io.gallero.sdk.ui.camera.util.CameraImageUtils
import io.gallero.sdk.ui.camera.util.FinderViewAttributeHandler
import io.gallero.sdk.ui.camera.util.FinderViewAttributeHandlerImpl
import io.gallero.sdk.ui.camera.util.ScaleTypeTransform
import io.gallero.sdk.util.log.Logger
import io.gallero.sdk.util.log.LoggerProvider
import io.gallero.sdk.util.view.unwrapLifecycleOwner
import io.gallero.tools.utils.kotlin.reduceToEven
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Hides any sibling finder or polygon views on request and reports pictureOrientation as set by
 * the orientation lock methods.
 */
@SuppressLint("SourceLockedOrientationActivity")
class GalleroFenriZoView(
    context: Context,
    attrs: AttributeSet?,
    configuration: CameraViewType.Mock?
) : FrameLayout(context, attrs), IGalleroCameraView, UiZoomDelegate, DefaultLifecycleObserver, FinderViewAttributeHandler {

    /**
     * Built from code with no attributes, so the configuration must come from
     * GalleroCameraViewConfigurationProvider.
     */
    constructor(context: Context) : this(context, null, null)

    /**
     * Read from layout attributes by attributeHandler; getFinderView searches for this id in the
     * parent and then the grandparent.
     */
    override val finderViewId: Int
        get() = attributeHandler.finderViewId

    private val attributeHandler = FinderViewAttributeHandlerImpl(context, attrs)

    /**
     * When set, it wins over the finder view's own math: adjustNestedViewsSize sends it the
     * preview size, and deliverFrame measures the finder from this view's size minus its paddings.
     */
    var finderCoreMath: IFinderCoreMath? = null

    /**
     * Insertion order decides which handler is offered a frame first. add and remove lock the set
     * itself, and deliverFrame copies it under the same lock before delivering.
     */
    private val frameHandlers = linkedSetOf<FrameHandler>()
    internal val pictureCallbacks = linkedSetOf<BasePictureCallback>()
    private var cameraOpenCallback: CameraOpenCallback? = null
    private val cameraStateCallbacks = linkedSetOf<CameraStateCallbackWrapper>()
    internal var captureCallback: CaptureCallback? = null
    internal val takePictureCallbacks = linkedSetOf<CameraTakePictureCallback>()

    /**
     * Decides in loadFrameImage which view side the preview size follows, and in deliverFrame
     * whether only part of the frame is visible.
     */
    private var previewMode: CameraPreviewMode = CameraPreviewMode.FILL_IN

    /**
     * An explicit configuration wins; otherwise the global view type must be a Mock, or
     * construction throws IllegalStateException.
     */
    internal val configuration = configuration
        ?: GalleroCameraViewConfigurationProvider.getCameraViewType() as? CameraViewType.Mock
        ?: throw IllegalStateException("GalleroFenriZoView requires CameraViewType.Mock as input configuration")

    /**
     * Copied from the measured size in calculatePreviewSize; -1 until then. loadFrameImage scales
     * the bitmap against these.
     */
    internal var viewWidth = -1
    internal var viewHeight = -1
    /**
     * Every assignment passes through reduceToEven, so the stored value can differ from the
     * computed one.
     */
    private var previewWidth = -1
        set(value) {
            field = reduceToEven(value)
        }
    private var previewHeight = -1
        set(value) {
            field = reduceToEven(value)
        }
    /**
     * In degrees: 90 after a portrait lock or an unlock, 0 after a landscape lock; unchanged when
     * lockPicture is false.
     */
    internal var pictureOrientation = 0

    /**
     * Set once a sibling has been hidden, so later restarts skip the search.
     */
    private var finderViewHidden = false
    private var polygonViewHidden = false

    internal val delayBetweenFramesMs = this.configuration.delayBetweenFramesMs
    private val imageFileReadAttemptLimit = this.configuration.imageFileReadAttemptLimit
    private val imageFileReadAttemptDelay = this.configuration.imageFileReadAttemptDelay
    /**
     * Counts waits across every loadFrameImage call. Once it reaches imageFileReadAttemptLimit,
     * later loads check the file once without waiting.
     */
    private var readAttempts = 0

    /**
     * Wraps the latest frame given to deliverFrame; replaced on each call.
     */
    private var frameImageRef: ImageRef? = null
    private var debugJob: Job? = null
    private var takePictureJob: Job? = null
    private var previewJob: Job? = null
    /**
     * Byte length of the last loaded frame file, compared by shouldReloadFrame.
     */
    internal var frameFileLength = 0L
    /**
     * Decoded and downscaled frame; deliverFrame reports its width and height as the frame size.
     */
    internal var frameBitmap: Bitmap? = null

    /**
     * Inflated with this view as parent and attached, so binding.imageView is a child of this
     * layout.
     */
    internal val binding = GalleroFenriZoViewBinding.inflate(
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater,
        this,
        true
    )

    private val logger: Logger = LoggerProvider.getLogger()

    /**
     * Private, and nothing in this class resets it, so once showError runs the preview stays
     * stopped for the life of the view.
     */
    private var hasError = false

    /**
     * Runs on the lifecycle scope launched by startPreview, then hides sibling finder and polygon
     * views when the configuration asks for it.
     */
    private fun calculatePreviewSize() {
        if (hasError) {
            return
        }
        // This only restarts the frame loop. The preview size itself is set in loadFrameImage once
        // a frame has been decoded.
        val startFrameLoop = { resetDebugImageView() }
        viewWidth = measuredWidth
        viewHeight = measuredHeight
        // Before the first layout the measured size is 0, so the work is deferred to the next
        // global layout. The listener removes itself once it has a size, so it runs once.
        if (viewWidth == 0 || viewHeight == 0) {
            viewTreeObserver.addOnGlobalLayoutListener(GalleroFenriZoViewPreviewSizeListener(this, startFrameLoop))
        } else {
            startFrameLoop()
        }

        (parent as? ViewGroup)?.let { viewGroup ->
            if (configuration.tryHideFinderView && !finderViewHidden && viewGroup.children.any { childView ->
                    (childView is IFinderView).also { found -> if (found) childView.visibility = GONE }
                }) {
                finderViewHidden = true
            }
            if (configuration.tryHidePolygonView && !polygonViewHidden && viewGroup.children.any { childView ->
                    (childView is BasePolygonView).also { found -> if (found) childView.visibility = GONE }
                }) {
                polygonViewHidden = true
            }
        }
    }

    /**
     * Suspends while waiting for the file. On success it sets frameFileLength, frameBitmap and the
     * preview size; on failure it shows an error and leaves them as they were.
     */
    internal suspend fun loadFrameImage(imageFilePath: String) {
        if (hasError) {
            return
        }
        var frameImageFile = File(imageFilePath)

        // the read attempt counter is shared by all loads of this view
        while (readAttempts < imageFileReadAttemptLimit &&
            (!frameImageFile.exists() || frameImageFile.length() == 0L)
        ) {
            delay(imageFileReadAttemptDelay)
            readAttempts += 1
            logger.w(TAG, "Attempt $readAttempts to re-read frame image file: ${frameImageFile.absolutePath}")
            frameImageFile = File(imageFilePath)
        }
        // Still missing or empty after the waits: the error sets hasError, which stops further
        // loads and restarts.
        if (!frameImageFile.exists() || frameImageFile.length() == 0L) {
            showError("Frame image file (${frameImageFile.absolutePath}) not found or is of zero length.")
            return
        } else {
            frameFileLength = frameImageFile.length()
            // Null if ImageRef.fromPath returns null or toBitmap fails; the ImageRef is closed
            // once the bitmap is taken. Encryption is disabled for this read.
            frameBitmap = frameImageFile.absolutePath.let { absolutePath ->
                ImageRef.fromPath(
                    absolutePath,
                    PathImageLoadOptions(encryptionMode = EncryptionMode.DISABLED)
                )?.let { imageRef ->
                    imageRef.toBitmap().getOrNull().also { imageRef.close() }
                }
            }?.let { bitmap ->
                downscaleBitmap(bitmap, DEFAULT_MAX_IMAGE_SIDE_SIZE)
            }
            if (frameBitmap == null) {
                showError("Failed to decode bitmap from file: ${frameImageFile.absolutePath}")
                return
            } else {
                val bitmap = requireNotNull(frameBitmap)
                // Example, FILL_IN with view 1080x1920 and bitmap 1000x1500: height is the longer
                // side, so previewHeight = 1920 and previewWidth = 1000*1920/1500 = 1280. In the
                // other mode the roles swap, giving previewWidth 1080 and previewHeight
                // 1500*1080/1000 = 1620. Integer division truncates first.
                if (previewMode == CameraPreviewMode.FILL_IN) {
                    if (viewHeight <= viewWidth) {
                        previewWidth = viewWidth
                        previewHeight = (bitmap.height * viewWidth / bitmap.width)
                    } else {
                        previewHeight = viewHeight
                        previewWidth = (bitmap.width * viewHeight / bitmap.height)
                    }
                } else {
                    if (viewHeight <= viewWidth) {
                        previewHeight = viewHeight
                        previewWidth = (bitmap.width * viewHeight / bitmap.height)
                    } else {
                        previewWidth = viewWidth
                        previewHeight = (bitmap.height * viewWidth / bitmap.width)
                    }
                }
                if (configuration.showDebugImage) {
                    // Posted because showDebugImage changes layout params, which must happen on
                    // the UI thread.
                    post { showDebugImage(bitmap) }
                }
                // Switches to the main thread to run NestedViewsAdjuster on this view, since view
                // work must happen there.
                withContext(Dispatchers.Main) {
                    NestedViewsAdjuster(this@GalleroFenriZoView).execute()
                }
            }
        }
    }

    /**
     * Returns true and shows an error, which sets hasError, when the file is absent or empty;
     * loadTakenPictureImage uses it.
     */
    internal fun isFrameFileMissing(frameImageFile: File) =
        (!frameImageFile.exists() || frameImageFile.length() == 0L).also { fileIsMissing ->
            if (fileIsMissing) {
                showError(" image file (${frameImageFile.absolutePath}) not found or is of zero length.")
            }
        }

    /**
     * The toast and the error hint are launched on the lifecycle scope. Without a lifecycle owner
     * the message is only logged, but hasError is still set.
     */
    internal fun showError(message: String) {
        logger.e(TAG, message)

        getViewLifecycleScope()?.launch {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            ErrorHintPoster(this@GalleroFenriZoView, message).execute()
        }
        // Set even though the toast and hint run later on the scope, so hasError checks and
        // ensureNoError stop work at once.
        hasError = true
    }

    /**
     * Null when no lifecycle owner can be found; every launch through it is then skipped.
     */
    private fun getViewLifecycleScope(): LifecycleCoroutineScope? = lifecycleOwner?.lifecycleScope

    /**
     * Scales the longer side down to maxImageSideSize and keeps the aspect ratio. Example:
     * 4000x3000 with 1920 gives scale 0.48 and 1920x1440. A bitmap already within the limit is
     * returned as the same instance.
     */
    fun downscaleBitmap(bitmap: Bitmap, maxImageSideSize: Int = DEFAULT_MAX_IMAGE_SIDE_SIZE): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        if (width <= maxImageSideSize && height <= maxImageSideSize) {
            return bitmap
        }
        val matrix = Matrix()
        if (width > maxImageSideSize || height > maxImageSideSize) {
            val scale = if (width > height) {
                maxImageSideSize.toFloat() / width
            } else {
                maxImageSideSize.toFloat() / height
            }
            matrix.postScale(scale, scale)
        }
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false)
    }

    /**
     * Matches the exact runtime class only; a subclass of clazz is not returned.
     */
    override fun <T : FrameHandler> getAttachedFrameHandler(clazz: Class<T>): T? {
        return frameHandlers.firstOrNull { it::class.java == clazz } as? T
    }

    override fun addFrameHandler(frameHandler: FrameHandler) {
        synchronized(this.frameHandlers) {
            frameHandlers.add(frameHandler)
        }
    }

    override fun removeFrameHandler(frameHandler: FrameHandler) {
        synchronized(this.frameHandlers) {
            frameHandlers.remove(frameHandler)
        }
    }

    override fun takePicture(acquireFocus: Boolean) {
        takePicture(acquireFocus, false)
    }

    /**
     * With a known owner below STARTED it returns early. With no owner the check passes, but the
     * scope is then null and nothing is launched.
     */
    override fun takePicture(acquireFocus: Boolean, isCapturedAutomatically: Boolean) {
        val liveState = lifecycleOwner?.lifecycle?.currentState
        if (liveState?.isAtLeast(Lifecycle.State.STARTED) == false) {
            // do not take picture in background
            return
        }

        // Stored so stopPreview can cancel a capture in progress.
        takePictureJob = getViewLifecycleScope()?.launch {
            PictureCaptureTask(this@GalleroFenriZoView).execute()
        }
    }

    override fun addPictureCallback(pictureCallback: BasePictureCallback) {
        pictureCallbacks.add(pictureCallback)
    }

    override fun removePictureCallback(pictureCallback: BasePictureCallback) {
        pictureCallbacks.remove(pictureCallback)
    }

    override fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback) {
        this.cameraOpenCallback = cameraOpenCallback
    }

    /**
     * The wrapper observes the owner's lifecycle. If no owner can be found yet, the callback is
     * only stored and never registered.
     */
    override fun addCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        val callback = CameraStateCallbackWrapper(cameraStateCallback)
        lifecycleOwner?.lifecycle?.addObserver(callback)
        this.cameraStateCallbacks.add(callback)
    }

    override fun setCaptureCallback(captureCallback: CaptureCallback?) {
        this.captureCallback = captureCallback
    }

    /**
     * Matches the wrapped callback by identity. filter makes a separate list, so removing from the
     * set inside forEach is allowed.
     */
    override fun removeCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        this.cameraStateCallbacks.filter { it.stateCallback === cameraStateCallback }.forEach {
            lifecycleOwner?.lifecycle?.removeObserver(it)
            this.cameraStateCallbacks.remove(it)
        }
    }

    override fun addTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        takePictureCallbacks.add(cameraTakePictureCallback)
    }

    override fun removeTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        takePictureCallbacks.remove(cameraTakePictureCallback)
    }

    /**
     * Only changes orientation when the context is the Activity itself; a wrapped context leaves
     * it as is.
     */
    override fun lockToPortrait(lockPicture: Boolean) {
        val activity = context as? Activity
        activity?.apply {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
        if (lockPicture) {
            pictureOrientation = 90
        }
    }

    override fun lockToLandscape(lockPicture: Boolean) {
        val activity = context as? Activity
        activity?.apply {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        if (lockPicture) {
            pictureOrientation = 0
        }
    }

    override fun unlockOrientation() {
        val activity = context as? Activity
        activity?.apply {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // Always resets the picture orientation, whatever lock came before.
        pictureOrientation = 90
    }

    override fun startPreview() {
        // Cancels a pending size calculation so only one runs at a time.
        previewJob?.cancel()
        previewJob = getViewLifecycleScope()?.launch {
            calculatePreviewSize()
        }
    }

    override fun stopPreview() {
        // Cancelling debugJob stops the FrameLoop coroutine started in resetDebugImageView.
        debugJob?.cancel()
        debugJob = null
        takePictureJob?.cancel()
        takePictureJob = null
        previewJob?.cancel()
        previewJob = null
    }

    override fun restartPreview() {
        stopPreview()
        startPreview()
    }

    /**
     * No flash on this view: always false, and useFlash ignores its input.
     */
    override fun isFlashEnabled(): Boolean {
        return false
    }

    override fun useFlash(useFlash: Boolean) {
    }

    override fun setPreviewMode(mode: CameraPreviewMode) {
        // Takes effect at the next loadFrameImage and deliverFrame; the current preview size is
        // not recalculated.
        this.previewMode = mode
    }

    /**
     * Focus, zoom, resolution and snapping settings below are accepted and ignored.
     */
    override fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean) {}

    override fun autoFocus() {
    }

    override fun continuousFocus() {
    }

    override fun usePinchToZoom(usePinchToZoom: Boolean) {
    }

    override fun setLiveScannerResolution(scannerResolution: CameraLiveScannerResolution) {
    }

    /**
     * Reports success without storing the range.
     */
    override fun setPhysicalZoomRange(zoomRange: ZoomRange): Result.Success<Unit> {
        return Result.Success(Unit)
    }

    override fun setPhysicalZoom(zoomLevel: Float) {
    }

    /**
     * Fixed at 1 to 1, so no zoom is offered.
     */
    override var supportedZoomRange: ZoomRange = ZoomRange(1f, 1f) // OFF

    /**
     * Always reads null; assigned values are dropped.
     */
    override var pinchToZoomListener: GalleroCameraXView.PinchToZoomCallback?
        get() = null
        set(_) {}

    override fun setCameraModule(cameraModule: CameraModule) {
    }

    override fun setShutterSound(enabled: Boolean) {
    }

    override fun lockMinFocusDistance(lock: Boolean) {
    }

    override fun setForceMaxSnappingSize(enabled: Boolean) {
    }

    override fun setForceMaxSnappingQuality(enabled: Boolean) {
    }

    override fun setSnappingAutoAdjustment(enabled: Boolean) {
    }

    override fun setAnalyzerFpsLimit(fps: Float) {
    }

    override fun setSquareFrameSizeEnabled(enabled: Boolean) {
    }

    override var delayAfterFocusCompleteMs: Long = -1L
    /**
     * The setter registers this view as an observer of the new owner. The getter falls back to an
     * owner taken from the context, then to the view tree owner.
     */
    override var lifecycleOwner: LifecycleOwner? = null
        set(value) {
            field = value
            value?.lifecycle?.addObserver(this)
        }
        get() = field ?: unwrapLifecycleOwner(context) ?: findViewTreeLifecycleOwner()

    override fun isSnapAnimationEnabled(enabled: Boolean) {
    }

    override fun setUiZoomLevel(zoomLevel: Float) {
    }

    /**
     * If the owner is already resumed, adding the observer delivers onResume, so startPreview may
     * run twice; the cancel in startPreview leaves one job.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lifecycleOwner?.lifecycle?.addObserver(this)
        startPreview()
    }

    override fun onDetachedFromWindow() {
        // The observer is removed before stopping, so no onResume can restart the preview once
        // detached.
        lifecycleOwner?.lifecycle?.removeObserver(this)
        stopPreview()
        super.onDetachedFromWindow()
    }

    override fun onResume(owner: LifecycleOwner) {
        // After an error a resume does not restart the preview.
        if (hasError) {
            return
        }
        startPreview()
    }

    override fun onPause(owner: LifecycleOwner) {
        stopPreview()
        super.onPause(owner)
    }

    /**
     * Returns null when there is no parent, no view with finderViewId in the parent or
     * grandparent, or the view found is not an IFinderView.
     */
    private fun getFinderView(): IFinderView? {
        val mainAnchor = parent as? ViewGroup ?: return null

        val finder = mainAnchor.findViewById<View>(finderViewId)
            ?: (mainAnchor.parent as? ViewGroup)?.findViewById<View>(finderViewId)
            ?: return null

        return finder as? IFinderView
    }

    /**
     * Every preview start comes through here, so each call cancels and restarts FrameLoop. After
     * an error it only sets the background and scale type, and no loop starts.
     */
    private fun resetDebugImageView() {
        debugJob?.cancel()
        binding.imageView.apply {
            setBackgroundColor(Color.CYAN)
            scaleType = ImageView.ScaleType.FIT_XY
            if (!hasError) {
                visibility = if (configuration.showDebugImage) VISIBLE else GONE
                debugJob = getViewLifecycleScope()?.launch {
                    // The preview runs from here on: the emulated camera counts as opened.
                    cameraOpenCallback?.onCameraOpened()
                    FrameLoop(this, this@GalleroFenriZoView).execute()
                }
            }
        }
    }

    /**
     * Sizes the debug image view to the preview size computed in loadFrameImage.
     */
    private fun showDebugImage(previewBitmap: Bitmap?) {
        binding.imageView.apply {
            val layoutParams = layoutParams
            layoutParams.width = previewWidth
            layoutParams.height = previewHeight
            setLayoutParams(layoutParams)
            setImageBitmap(previewBitmap)
        }
    }

    // fits the finder math and the polygon view to the emulated preview size
    internal fun adjustNestedViewsSize() {
        // Finder math takes the preview size and mode; the explicit finderCoreMath is used before
        // the finder view's own.
        val previewSize = Size(previewWidth, previewHeight)
        (finderCoreMath ?: getFinderView()?.finderCoreMath)
            ?.setCameraParameters(previewSize.width, previewSize.height, previewMode)

        val bufferSize = Size(previewWidth, previewHeight)
        // Searched among this view's children, then among the parent's; with none, only the finder
        // math is updated.
        val polygonView = children.firstOrNull { it is BasePolygonView }
            ?: (parent as? ViewGroup)?.children?.firstOrNull { it is BasePolygonView }
            ?: return

        // The scale pair multiplies the container size, and the translation centres the polygon
        // view. Example: container 1080x1920 and scale (1.0, 0.5) give 1080x960 with translationY
        // 480.
        val scale = when (previewMode) {
            CameraPreviewMode.FIT_IN -> ScaleTypeTransform.getFitScaleWithBufferAspectRatio(this, bufferSize)
            CameraPreviewMode.FILL_IN -> ScaleTypeTransform.getFillScaleWithBufferAspectRatio(this, bufferSize)
        }
        val containerWidth = measuredWidth.toFloat()
        val containerHeight = measuredHeight.toFloat()
        val polygonWidth = scale.first * containerWidth
        val polygonHeight = scale.second * containerHeight
        val layoutParams = polygonView.layoutParams as FrameLayout.LayoutParams
        layoutParams.width = polygonWidth.toInt()
        layoutParams.height = polygonHeight.toInt()
        polygonView.layoutParams = layoutParams
        polygonView.translationX = (containerWidth - polygonWidth) / 2
        polygonView.translationY = (containerHeight - polygonHeight) / 2
    }

    /**
     * The CancellationException imported here is the same type coroutines use for cancellation, so
     * throwing it ends the coroutine as cancelled and not as failed.
     */
    internal fun CoroutineScope.ensureNoError() {
        if (hasError) {
            throw CancellationException("Cancelled due to error shown.")
        }
    }

    internal fun checkFileScheme(framePath: String): String {
        val uri = framePath.toUri()
        return if (uri.scheme == "file") {
            uri.path ?: ""
        } else {
            framePath
        }
    }

    /**
     * File.length is 0 for a missing file, so a missing file counts as changed whenever a nonzero
     * length was stored.
     */
    internal fun shouldReloadFrame(framePath: String): Boolean {
        if (!configuration.forceImageUploadOnSamePath) {
            return false
        }
        return frameFileLength != File(framePath).length()
    }

    // passes the current frame, cropped per handler where needed, to the attached frame handlers
    internal fun deliverFrame(bitmap: Bitmap?) {
        // A null bitmap gives a frame size of 0x0.
        frameImageRef = ImageRef.fromBitmap(bitmap)
        val frameWidth = bitmap?.width ?: 0
        val frameHeight = bitmap?.height ?: 0
        // Snapshots the preview values so the whole frame uses one consistent set.
        val currentPreviewWidth = previewWidth
        val currentPreviewHeight = previewHeight
        val currentPreviewMode = previewMode
        val finderOverlay = getFinderView() as? FinderOverlayView

        // finder area relative to the preview, in the 0..1 range
        val finderRect: RectF? = if (finderCoreMath != null || finderOverlay != null) run {
            val drawingRect = Rect()
            val coreMath = finderCoreMath
            val containerWidth: Int
            val containerHeight: Int
            val paddedFinderRect: Rect
            // Explicit math measures from this view with its paddings. Otherwise a visible
            // FinderOverlayView's drawing rect, moved into its parent's coordinates and shrunk by
            // its paddings, is used; an invisible overlay gives no finder.
            if (coreMath != null) {
                containerWidth = measuredWidth
                containerHeight = measuredHeight
                paddedFinderRect = Rect(
                    coreMath.overlayLeftPadding,
                    coreMath.overlayTopPadding,
                    containerWidth - coreMath.overlayRightPadding,
                    containerHeight - coreMath.overlayBottomPadding
                )
            } else {
                val overlayCoreMath = finderOverlay?.finderCoreMath
                if (finderOverlay == null || overlayCoreMath == null || finderOverlay.visibility != View.VISIBLE) {
                    return@run null
                }
                val container = finderOverlay.parent as ViewGroup
                containerWidth = container.measuredWidth
                containerHeight = container.measuredHeight
                finderOverlay.getDrawingRect(drawingRect)
                container.offsetDescendantRectToMyCoords(finderOverlay, drawingRect)
                paddedFinderRect = Rect(
                    drawingRect.left + overlayCoreMath.overlayLeftPadding,
                    drawingRect.top + overlayCoreMath.overlayTopPadding,
                    drawingRect.right - overlayCoreMath.overlayRightPadding,
                    drawingRect.bottom - overlayCoreMath.overlayBottomPadding
                )
            }
            // Example, FILL_IN with container 1080x1920 and preview 1280x1920: heightRatio 1.0 and
            // widthRatio 0.84375, so the else branch gives scaledWidth 1280, scaledHeight 1920 and
            // offsetX 100. A finder left edge of 100 maps to (100+100)/1280 = 0.15625.
            val heightRatio = containerHeight / currentPreviewHeight.toDouble()
            val widthRatio = containerWidth / currentPreviewWidth.toDouble()
            val scaledWidth: Int
            val scaledHeight: Int
            if (if (currentPreviewMode == CameraPreviewMode.FILL_IN) !(heightRatio > widthRatio) else heightRatio > widthRatio) {
                scaledHeight = (currentPreviewHeight * widthRatio).toInt()
                scaledWidth = containerWidth
            } else {
                scaledWidth = (currentPreviewWidth * heightRatio).toInt()
                scaledHeight = containerHeight
            }
            // With FIT_IN the scaled preview can be smaller than the container, making the offset
            // negative; clamping keeps the result within 0..1.
            val offsetX = (scaledWidth - containerWidth) / 2
            val offsetY = (scaledHeight - containerHeight) / 2
            RectF(
                clampToUnitRange((offsetX + paddedFinderRect.left) / scaledWidth.toFloat()),
                clampToUnitRange((offsetY + paddedFinderRect.top) / scaledHeight.toFloat()),
                clampToUnitRange((offsetX + paddedFinderRect.right) / scaledWidth.toFloat()),
                clampToUnitRange((offsetY + paddedFinderRect.bottom) / scaledHeight.toFloat())
            )
        } else {
            null
        }

        // part of the frame visible in the view, in the 0..1 range
        val previewFrameRect = if (previewMode == CameraPreviewMode.FIT_IN) {
            RectF(0f, 0f, 1f, 1f)
        } else {
            // Example, frame 1000x1500 in 1080x1920: heightRatio 1.28 beats widthRatio 1.08, so
            // scaledWidth 1280 and offsetX 100. The visible part then spans 0.078125 to 0.921875
            // horizontally and all of it vertically.
            val containerWidth = measuredWidth
            val containerHeight = measuredHeight
            val heightRatio = containerHeight / frameHeight.toDouble()
            val widthRatio = containerWidth / frameWidth.toDouble()
            val scaledWidth: Int
            val scaledHeight: Int
            if (heightRatio > widthRatio) {
                scaledWidth = (frameWidth * heightRatio).toInt()
                scaledHeight = containerHeight
            } else {
                scaledHeight = (frameHeight * widthRatio).toInt()
                scaledWidth = containerWidth
            }
            val offsetX = (scaledWidth - containerWidth) / 2
            val offsetY = (scaledHeight - containerHeight) / 2
            RectF(
                clampToUnitRange(offsetX / scaledWidth.toFloat()),
                clampToUnitRange(offsetY / scaledHeight.toFloat()),
                clampToUnitRange((scaledWidth - offsetX) / scaledWidth.toFloat()),
                clampToUnitRange((scaledHeight - offsetY) / scaledHeight.toFloat())
            )
        }

        // Converts the fractions into pixels of the delivered frame.
        val finderPixelRect = finderRect?.let {
            Rect(
                (frameWidth.toFloat() * it.left).toInt(),
                (frameHeight.toFloat() * it.top).toInt(),
                (frameWidth.toFloat() * it.right).toInt(),
                (frameHeight.toFloat() * it.bottom).toInt()
            )
        }
        // An empty finder or one outside the frame drops the whole frame: the error is logged, the
        // frame wrapper is closed and no handler is called.
        if (finderPixelRect != null && (finderPixelRect.left < 0 || finderPixelRect.left > frameWidth ||
                    finderPixelRect.top < 0 || finderPixelRect.top > frameHeight ||
                    finderPixelRect.right < 0 || finderPixelRect.right > frameWidth ||
                    finderPixelRect.bottom < 0 || finderPixelRect.bottom > frameHeight ||
                    finderPixelRect.width() <= 0 || finderPixelRect.height() <= 0)
        ) {
            logger.e("Camera", "Finder overlay layout does not fit to the Camera preview frame.")
            frameImageRef?.close()
            return
        }

        // Keyed by cropping mode so handlers with the same mode share one crop; the full frame is
        // always stored first.
        val croppedFrames = LinkedHashMap<FrameHandler.FrameCroppingMode, ImageRef>()
        val cropRects = LinkedHashMap<FrameHandler.FrameCroppingMode, Rect>()
        val fullFrame = frameImageRef!!
        croppedFrames[FrameHandler.FrameCroppingMode.FullFrame] = fullFrame
        frameHandlers.forEach { handler ->
            val croppingMode = handler.frameCroppingMode
            if (croppingMode != FrameHandler.FrameCroppingMode.FullFrame) {
                // With no finder the rect stays null, and the handler gets the full frame with no
                // crop rect.
                val cropRect = finderPixelRect?.let {
                    CameraImageUtils.calculateModifiedRect(
                        croppingMode,
                        it,
                        fullFrame.info().getOrThrow().width,
                        fullFrame.info().getOrThrow().height,
                        0
                    )
                }
                val croppedImage = if (cropRect != null) {
                    val cropResult = GalleroSdkImageManipulator.create().cropRect(fullFrame, RectF(cropRect))
                    // A failed crop falls back to the full frame, which is why the full-frame
                    // removal below checks whether it is still in use.
                    cropResult.getOrNull() ?: fullFrame
                } else {
                    fullFrame
                }
                croppedFrames[croppingMode] = croppedImage
                if (cropRect != null) {
                    cropRects[croppingMode] = cropRect
                }
            }
        }
        // When a finder exists and no handler wants the full frame, the full-frame image is closed
        // and not delivered, unless a crop that failed returned it in its place.
        if (finderPixelRect != null && frameHandlers.none {
                it.frameCroppingMode == FrameHandler.FrameCroppingMode.FullFrame
            }) {
            croppedFrames.remove(FrameHandler.FrameCroppingMode.FullFrame)
                ?.takeUnless { it in croppedFrames.values }?.close()
        }

        var frameProcessed = false
        // Snapshot under the lock, so a handler added or removed during delivery does not change
        // this loop.
        val handlers = synchronized(frameHandlers) { frameHandlers.toList() }
        handlers.forEach { handler ->
            val image = croppedFrames[handler.frameCroppingMode]
            // Once a handler returns true the rest skip this frame; a handler whose mode has no
            // image is also skipped.
            if (frameProcessed || image == null) {
                return@forEach
            }
            val cropRect = cropRects[handler.frameCroppingMode]
            // Passes frameBitmap's size, the crop rect and the visible part of the frame; the
            // remaining arguments are fixed values.
            frameProcessed = handler.processFrame(
                FrameHandler.Frame(
                    image,
                    frameBitmap!!.width,
                    frameBitmap!!.height,
                    0,
                    cropRect,
                    previewFrameRect,
                    0,
                    0,
                    CameraModule.BACK,
                    false
                )
            )
        }
        // Every image, the full frame included, is closed once delivery ends, whatever the
        // handlers returned.
        croppedFrames.values.forEach { it.close() }
        croppedFrames.clear()
    }

    /**
     * Null when the resource provider gives no path or the file is missing or empty; the missing
     * case also shows an error.
     */
    internal fun loadTakenPictureImage(): ImageRef? {
        val capturedImagePath = configuration.resourceProvider.getCapturedImagePath() ?: return null
        val file = File(checkFileScheme(capturedImagePath))
        if (isFrameFileMissing(file)) {
            return null
        }
        return ImageRef.fromPath(file.absolutePath)
    }

    /**
     * Keeps the relative rect coordinates in 0..1.
     */
    private fun clampToUnitRange(value: Float): Float {
        if (value < 0f) {
            return 0f
        }
        if (value > 1f) {
            return 1f
        }
        return value
    }

    companion object {
        /**
         * Longest side kept by downscaleBitmap for decoded frames.
         */
        private const val DEFAULT_MAX_IMAGE_SIDE_SIZE = 1920
        private const val TAG = "GalleroFenriZoView"
    }
}
