/*
 * Extends the camera controller into an Android preview view that adds tap-to-focus, periodic
 * switching to continuous focus, pinch and programmatic zoom, and placement of finder and polygon
 * overlays over the scaled preview. Focus requests go from touches or autoFocus() through
 * startAutoFocus, which marks autoFocusInProgress, and end in handleAutoFocusResult on the UI
 * queue. Zoom requests are stored in fields and applied both right away and again at each preview
 * start. The resumed flag gates every preview start and stop, so onResume must run first. Camera
 * work is posted to the controller's shared handler, and view and callback work to the view's own
 * queue.
 */
package io.gallero.sdk.camera

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Camera
import android.os.Build
import android.os.Handler
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.IdRes
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.commonsware.cwac.camera.AutoFocusCanceller
import com.commonsware.cwac.camera.AutoFocusStarter
import com.commonsware.cwac.camera.CameraController
import com.commonsware.cwac.camera.PictureTaker
import com.commonsware.cwac.camera.PictureTransaction
import com.commonsware.cwac.camera.PreviewStarter
import com.commonsware.cwac.camera.StopPreviewRunnable
import io.gallero.sdk.base.R
import io.gallero.sdk.exceptions.camera.CameraParametersException
import io.gallero.sdk.ui.BasePolygonView
import io.gallero.sdk.ui.camera.FinderOverlayView
import io.gallero.sdk.ui.camera.util.ScaleTypeTransform
import io.gallero.sdk.util.log.Logger
import io.gallero.sdk.util.log.LoggerProvider
import io.gallero.sdk.util.snap.Utils
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
class CameraView(context: Context) : CameraController(context) {
    internal val logger: Logger = LoggerProvider.getLogger()

    /**
     * Bound to the looper of the constructing thread; it carries only the delayed continuous-focus
     * fallback queued by startAutoFocus.
     */
    private val handler = Handler()
    /**
     * Starts as the no-op NULL object, so the focus path can call it without null checks.
     */
    private var autofocusCallback: AutofocusCallback = AutofocusCallback.NULL
    private var cameraOpenCallback: CameraOpenCallback = CameraOpenCallback.NULL

    private var autoFocusOnTouch: Boolean = true

    /**
     * The same runnable is queued both on the private handler and on the view's own queue, which
     * is why onPause removes it from both.
     */
    private val continuousFocusTask = Runnable { runContinuousFocus() }
    /**
     * Time of the last successful focus; startAutoFocus throttles new requests for 3000 ms after
     * it, and a failure resets it to 0 so a retry isn't throttled.
     */
    private var lastAutoFocusTime = 0L

    /**
     * Set in onResume and cleared in onPause; preview start, preview stop and startPreviewSync do
     * nothing while it is false.
     */
    internal var resumed: Boolean = false

    /**
     * Normalized points whose bounding box can shape the focus area in getAreas; the shown code
     * only resets it to empty when the preview starts.
     */
    private var focusPoints: List<PointF> = emptyList()

    private val focusPaint: Paint = Paint()

    /**
     * Tap square in view pixels, drawn in dispatchDraw and turned into the focus area when
     * present.
     */
    private var touchFocusRect: Rect? = null

    private val previewFrameDispatcher = PreviewFrameDispatcher(this)

    val previewBuffer: PreviewBuffer
        get() = previewFrameDispatcher

    @IdRes
    private var finderViewId: Int = View.NO_ID

    internal val finderInnerThreshold: Int =
        context.resources.getDimensionPixelSize(R.dimen.default_finder_inner_threshold)

    internal val finderOuterThreshold: Int =
        context.resources.getDimensionPixelSize(R.dimen.default_finder_outer_threshold)

    private val pinchToZoomEnabled = AtomicBoolean(true)

    /**
     * -1 means no normalized zoom level was requested; any other value is multiplied by the
     * camera's maxZoom.
     */
    private var opticalZoomLevel = -1f
    internal var opticalZoomRange = ZoomRange()

    /**
     * -1 means no absolute zoom was requested; otherwise a ratio such as 2.5 that
     * absoluteZoomIndex maps to a zoom index.
     */
    private var absoluteZoomValue = -1f

    interface AutofocusCallback {

        fun onAutoFocusCompleted()

        companion object {

            val NULL: AutofocusCallback = object : AutofocusCallback {
                override fun onAutoFocusCompleted() {
                    // do nothing
                }
            }
        }
    }

    private var pinchZoomDetector: ScaleGestureDetector? = null

    /**
     * The white colour is also a state marker: showFocusIndicator colours the square only while it
     * is still white.
     */
    init {
        focusPaint.color = resources.getColor(android.R.color.white)
        focusPaint.style = Paint.Style.STROKE
        focusPaint.strokeWidth = resources.getDimension(R.dimen.touch_focus_polygon_width)
        focusPaint.isAntiAlias = true
    }

    /**
     * Builds the single focus and metering area in the camera's -1000..1000 space with the highest
     * weight, 1000. A tap rectangle wins over focus points, and with neither a centred 150-unit
     * square is used. Example: view 1000 px wide and tap rect left 425 gives 0.425, which maps to
     * -150.
     */
    private fun getAreas(): List<Camera.Area> {
        val rect: Rect
        val touchRect = this.touchFocusRect
        if (touchRect != null) {
            val left = touchRect.left.toFloat() / width.toFloat()
            val top = touchRect.top.toFloat() / height.toFloat()
            val right = touchRect.right.toFloat() / width.toFloat()
            val bottom = touchRect.bottom.toFloat() / height.toFloat()
            rect = Rect(left.toFocusCoordinate(), top.toFocusCoordinate(), right.toFocusCoordinate(), bottom.toFocusCoordinate())
        } else if (focusPoints.isNotEmpty()) {
            // Starts the box inverted (left 1, right 0) so the first point sets every edge; the
            // bounds assume normalized 0..1 coordinates.
            var left = 1f
            var right = 0f
            var top = 1f
            var bottom = 0f
            for (point in focusPoints) {
                left = min(point.x, left)
                right = max(point.x, right)
                top = min(point.y, top)
                bottom = max(point.y, bottom)
            }
            val halfWidth = (right - left) / 2
            val leftF = halfWidth - 0.075f
            val rightF = halfWidth + 0.075f
            rect = Rect(leftF.toFocusCoordinate(), top.toFocusCoordinate(), rightF.toFocusCoordinate(), bottom.toFocusCoordinate())
        } else {
            rect = Rect(-75, -75, 75, 75)
        }
        val area = Camera.Area(rect, 1000)
        val areas: MutableList<Camera.Area> = ArrayList<Camera.Area>()
        areas.add(area)
        return areas
    }

    private fun runContinuousFocus() {
        continuousFocus()
    }

    private fun notifyCameraOpened() {
        cameraOpenCallback.onCameraOpened()
    }

    /**
     * Requests within 3000 ms of the last success, or while another focus runs, finish at once
     * through the callback so callers waiting on it still get an answer.
     */
    private fun startAutoFocus() {
        if ((System.currentTimeMillis() - lastAutoFocusTime) < 3000 || !isAutoFocusAvailable()) {
            autofocusCallback.onAutoFocusCompleted()
            return
        }

        // Fallback: if no focus result arrives within 5 s, the camera is switched to continuous
        // focus.
        handler.removeCallbacks(continuousFocusTask)
        handler.postDelayed(continuousFocusTask, 5000L)

        // Set before the start is posted, so isAutoFocusAvailable returns false and further taps
        // are ignored until a result or a cancel.
        autoFocusInProgress = true

        try {
            val params = cameraParameters
            Utils.enableAutoFocus(params)
            // Areas are set only when the device reports support, since a maximum of 0 means it
            // takes none.
            if (params.maxNumFocusAreas > 0) {
                params.focusAreas = getAreas()
            }
            if (params.maxNumMeteringAreas > 0) {
                params.meteringAreas = getAreas()
            }
            cameraParameters = params
            CameraController.handler.post(AutoFocusStarter(this))
        } catch (e: RuntimeException) {
            logger.logException(e)
            // No focus was started, so the request ends here and callers waiting on it are told.
            autoFocusInProgress = false
            autofocusCallback.onAutoFocusCompleted()
        }
    }

    /**
     * Posts the cancel to the controller handler, then clears local state at once, so a late
     * result reaching handleAutoFocusResult no longer updates the indicator or calls super. The
     * indicator is shown as failed on the UI queue.
     */
    fun cancelAutoFocus() {
        logger.logMethod()
        CameraController.handler.post(AutoFocusCanceller(this))
        autoFocusInProgress = false
        handler.removeCallbacks(continuousFocusTask)

        post { showFocusFailure() }
    }

    private fun showFocusFailure() {
        showFocusIndicator(false)
    }

    /**
     * Runs on the UI queue. Only a request still in progress updates the indicator and reaches
     * super; the timestamp and the callback are updated for every result, cancelled ones included.
     */
    private fun handleAutoFocusResult(success: Boolean, camera: Camera) {
        if (autoFocusInProgress) {
            showFocusIndicator(success)
            handler.removeCallbacks(continuousFocusTask)
            autoFocusInProgress = false
            super.onAutoFocus(success, camera)
        }
        lastAutoFocusTime = if (success) System.currentTimeMillis() else 0L
        autofocusCallback.onAutoFocusCompleted()
    }

    /**
     * Hides the square only if it still shows a result colour; a new tap in the meantime has reset
     * it to white and it stays visible.
     */
    private fun fadeFocusIndicator() {
        if (focusPaint.color != Color.WHITE) {
            focusPaint.alpha = 0
            invalidate()
        }
    }

    /**
     * Two passes: the finder gets the preview frame size, and then the polygon view gets margins
     * that match the scaled preview. The finder is searched in the grandparent first, then one
     * level higher.
     */
    private fun positionPreview(size: Camera.Size) {
        if (parent != null && parent.parent != null && finderViewId != View.NO_ID) {
            (parent.parent as? ViewGroup)?.run {
                val finder = this.findViewById<View>(finderViewId)
                    ?: ((this.parent as? ViewGroup)?.findViewById<View>(finderViewId) ?: return@run)
                if (finder is IFinderView) {
                    val maxFrameSizeLand: Int
                    val maxFrameSizePort: Int
                    // At 0 or 180 degrees the longer side counts as landscape; otherwise the sides
                    // swap. Example: 1920x1080 at 90 degrees gives land 1080 and port 1920.
                    when (displayOrientation) {
                        0, 180 -> {
                            maxFrameSizeLand = if (size.width < size.height) size.height else size.width
                            maxFrameSizePort = if (size.width < size.height) size.width else size.height
                        }
                        else -> {
                            maxFrameSizeLand = if (size.width > size.height) size.height else size.width
                            maxFrameSizePort = if (size.width > size.height) size.width else size.height
                        }
                    }
                    finder.finderCoreMath.setCameraParameters(maxFrameSizeLand, maxFrameSizePort, (cameraHost as CameraHost).previewMode)
                }
            }
        }

        var previewSize = Size(size.width, size.height)
        (parent?.parent as? ViewGroup)?.let {
            // These returns leave positionPreview entirely when there is no polygon view or the
            // view has no display.
            val tracker = it.children.find { it is BasePolygonView } ?: return

            val surfaceRotation = display?.rotation ?: return

            val naturalPortrait = ScaleTypeTransform.isNaturalPortrait(context, surfaceRotation)
            // The two conditions together swap the buffer size only when exactly one of view and
            // buffer is portrait, so both share an orientation before scaling.
            if (naturalPortrait && (measuredWidth < measuredHeight || previewSize.width < previewSize.height) &&
                    (measuredWidth >= measuredHeight || previewSize.width >= previewSize.height)) {
                previewSize = Size(previewSize.height, previewSize.width)
            }
            val scale = when ((cameraHost as CameraHost).previewMode) {
                CameraPreviewMode.FIT_IN -> ScaleTypeTransform.getFitScaleWithBufferAspectRatio(this, previewSize)
                CameraPreviewMode.FILL_IN -> ScaleTypeTransform.getFillScaleWithBufferAspectRatio(this, previewSize)
            }
            val scaleX = scale.first
            val scaleY = scale.second
            // Margins centre the polygon view over the shown preview. Example: width 1080 and
            // scaleX 0.8 give 864, so 108 px on each side.
            val previewWidth = measuredWidth * scaleX
            val previewHeight = measuredHeight * scaleY
            val layoutParams = tracker.layoutParams as FrameLayout.LayoutParams
            layoutParams.leftMargin = ((measuredWidth - previewWidth) / 2).toInt()
            layoutParams.rightMargin = ((measuredWidth - previewWidth) / 2).toInt()
            layoutParams.topMargin = ((measuredHeight - previewHeight) / 2).toInt()
            layoutParams.bottomMargin = ((measuredHeight - previewHeight) / 2).toInt()
            tracker.layoutParams = layoutParams
        }
    }

    // Maps the finder view's area inside the parent to normalized preview coordinates.
    internal fun calculateFinderRectF(previewWidth: Int, previewHeight: Int, previewMode: CameraPreviewMode): RectF? {
        if (parent == null || parent.parent == null) {
            return null
        }
        val container = parent.parent as? ViewGroup ?: return null
        if (finderViewId == View.NO_ID) {
            return null
        }
        val finderView = container.findViewById<View>(finderViewId)
        if (finderView == null || finderView.visibility != View.VISIBLE) {
            return null
        }
        // Scales the preview to the container (cover for FILL_IN, fit for FIT_IN), centres it, and
        // shifts the finder rect by the overflow. FILL_IN example: container 1080x1920 and preview
        // 1080x1440 give heightScale 1.333 and widthScale 1.0, so it scales by height to 1440x1920
        // with offsetX 180; a finder left of 100 becomes 280/1440 = 0.194.
        val containerWidth = container.measuredWidth
        val containerHeight = container.measuredHeight
        val drawingRect = Rect()
        finderView.getDrawingRect(drawingRect)
        container.offsetDescendantRectToMyCoords(finderView, drawingRect)
        var paddingLeft = finderView.paddingLeft
        var paddingTop = finderView.paddingTop
        var paddingRight = finderView.paddingRight
        var paddingBottom = finderView.paddingBottom
        if (finderView is FinderOverlayView) {
            paddingLeft = finderView.overlayLeftPadding
            paddingRight = finderView.overlayRightPadding
            paddingTop = finderView.overlayTopPadding
            paddingBottom = finderView.overlayBottomPadding
        }
        val finderRect = Rect(
            drawingRect.left + paddingLeft,
            drawingRect.top + paddingTop,
            drawingRect.right - paddingRight,
            drawingRect.bottom - paddingBottom
        )
        val heightScale = containerHeight / previewHeight.toDouble()
        val widthScale = containerWidth / previewWidth.toDouble()
        val scaledWidth: Int
        val scaledHeight: Int
        val scaleByWidth = if (previewMode == CameraPreviewMode.FILL_IN) !(heightScale > widthScale) else heightScale > widthScale
        if (scaleByWidth) {
            scaledHeight = (previewHeight * widthScale).toInt()
            scaledWidth = containerWidth
        } else {
            scaledWidth = (previewWidth * heightScale).toInt()
            scaledHeight = containerHeight
        }
        // With FIT_IN the offset can be negative: same sizes scale to 1080x1440 with offsetY -240,
        // so a finder top of 300 becomes 60/1440 = 0.042. Values are clamped to 0..1.
        val offsetX = (scaledWidth - containerWidth) / 2
        val offsetY = (scaledHeight - containerHeight) / 2
        val top = ((offsetY + finderRect.top) / scaledHeight.toFloat()).coerceIn(0f, 1f)
        val left = ((offsetX + finderRect.left) / scaledWidth.toFloat()).coerceIn(0f, 1f)
        val bottom = ((offsetY + finderRect.bottom) / scaledHeight.toFloat()).coerceIn(0f, 1f)
        val right = ((offsetX + finderRect.right) / scaledWidth.toFloat()).coerceIn(0f, 1f)
        return RectF(left, top, right, bottom)
    }

    // Normalized part of the preview that is visible inside this view.
    internal fun calculateVisibleRectF(previewWidth: Int, previewHeight: Int, previewMode: CameraPreviewMode): RectF {
        // In fit mode the whole buffer is on screen.
        if (previewMode == CameraPreviewMode.FIT_IN) {
            return RectF(0f, 0f, 1f, 1f)
        }
        val viewWidth = measuredWidth
        val viewHeight = measuredHeight
        val heightScale = viewHeight / previewHeight.toDouble()
        val widthScale = viewWidth / previewWidth.toDouble()
        val scaledWidth: Int
        val scaledHeight: Int
        // Cover scaling on the larger factor. Example: view 1080x1920 and preview 1080x1440 scale
        // to 1440x1920, offsetX 180, giving the rect 0.125, 0, 0.875, 1.
        if (heightScale > widthScale) {
            scaledWidth = (previewWidth * heightScale).toInt()
            scaledHeight = viewHeight
        } else {
            scaledHeight = (previewHeight * widthScale).toInt()
            scaledWidth = viewWidth
        }
        val offsetX = (scaledWidth - viewWidth) / 2
        val offsetY = (scaledHeight - viewHeight) / 2
        val top = (offsetY / scaledHeight.toFloat()).coerceIn(0f, 1f)
        val left = (offsetX / scaledWidth.toFloat()).coerceIn(0f, 1f)
        val bottom = ((scaledHeight - offsetY) / scaledHeight.toFloat()).coerceIn(0f, 1f)
        val right = ((scaledWidth - offsetX) / scaledWidth.toFloat()).coerceIn(0f, 1f)
        return RectF(left, top, right, bottom)
    }

    override fun onCameraOpen(camera: Camera) {
        logger.logMethod()
        super.onCameraOpen(camera)
        // Kept here so later zoom and shutter calls can reach the opened camera; the callback is
        // notified on the UI queue.
        this.camera = camera
        post { notifyCameraOpened() }
    }

    override fun startPreviewSync() {
        logger.logMethod()
        if (!resumed) {
            return
        }

        // Every new preview starts without a tap area, so getAreas falls back to the centred
        // default square.
        focusPoints = emptyList()
        touchFocusRect = null
        autoFocusInProgress = false

        // Set up picture size and format.
        cameraParameters?.let { params ->
            try {
                // JPEG at quality 100; the "text" scene mode is used only when the device lists
                // it.
                val size = cameraHost.getPictureSize(null, params)
                params.setPictureSize(size.width, size.height)
                params.pictureFormat = ImageFormat.JPEG
                params.jpegQuality = 100
                val sceneModes = params.supportedSceneModes
                if (sceneModes != null && sceneModes.contains("text")) {
                    params.sceneMode = "text"
                }

                if (params.maxNumFocusAreas > 0) {
                    params.focusAreas = getAreas()
                }
                if (params.maxNumMeteringAreas > 0) {
                    params.meteringAreas = getAreas()
                }

                // Reapplies a stored zoom level after restarts. Example: maxZoom 60 and level 0.5
                // give index 30; toInt truncates.
                if (opticalZoomLevel != -1f) {
                    camera?.let { camera ->
                        val curZoom = params.zoom
                        val zoomTo = (params.maxZoom * opticalZoomLevel).toInt()
                        if (zoomTo != curZoom && params.isZoomSupported) {
                            if (params.isSmoothZoomSupported) {
                                camera.startSmoothZoom(zoomTo)
                            } else {
                                params.zoom = zoomTo
                            }
                        }
                    }
                }

                applyAbsoluteZoom(params)

                // Set the camera parameters
                setCameraParametersSync(params)

                // Positioning touches view layout, so it is posted to the UI queue rather than run
                // on the calling thread.
                previewSize?.let { previewSize ->
                    previewFrameDispatcher.setPreviewSize(previewSize.width, previewSize.height)

                    // Align the visible preview
                    post { positionPreview(previewSize) }
                }
            } catch (e: CameraParametersException) {
                // A parameter failure is only logged; the preview is still started with whatever
                // was applied.
                logger.logException(e)
            }

            // Delegate to the super class
            super.startPreviewSync()
        }

        // The continuous focus should start some time after the preview is started.
        postDelayed(continuousFocusTask, 1000)
    }

    @Synchronized
    override fun takePicture(xact: PictureTransaction) {
        logger.logMethod()
        CameraController.handler.post(PictureTaker(this, xact))
    }

    override fun stopPreview() {
        logger.logMethod()
        if (resumed) {
            CameraController.handler.post(StopPreviewRunnable(this))
        }
    }

    override fun onDetachedFromWindow() {
        logger.logMethod()
        super.onDetachedFromWindow()
        // The dispatcher's executor is shut down here and not recreated in this class.
        previewFrameDispatcher.executor.shutdown()
    }

    override fun onResume() {
        logger.logMethod()
        super.onResume()
        resumed = true
    }

    override fun onPause() {
        logger.logMethod()
        // The pending continuous focus switch is dropped before the camera is released, both the
        // one the preview start posted and the one a focus request queued on the private handler.
        removeCallbacks(continuousFocusTask)
        handler.removeCallbacks(continuousFocusTask)
        super.onPause()
        resumed = false
        // Clears the frame callback while holding the dispatcher's monitor.
        synchronized(previewFrameDispatcher) {
            previewFrameDispatcher.cameraView.setPreviewCallback(null)
        }
    }

    override fun startPreview() {
        logger.logMethod()
        // No start is queued before onResume or while there are no camera parameters.
        if (resumed && cameraParameters != null) {
            CameraController.handler.post(PreviewStarter(this))
        }
    }

    override fun isAutoFocusAvailable(): Boolean {
        logger.logMethod()
        // Also false while a focus request is pending, which both the tap handler and
        // startAutoFocus rely on.
        return super.isAutoFocusAvailable() && !autoFocusInProgress
    }

    fun setFinderViewId(@IdRes finderViewId: Int) {
        this.finderViewId = finderViewId
    }

    fun autoFocus() {
        logger.logMethod()
        // Posted so the request always runs on the UI queue, whatever thread calls it.
        post { startAutoFocus() }
    }

    fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean) {
        this.autoFocusOnTouch = autoFocusOnTouch
    }

    /**
     * Reached from the delayed task. It cancels any pending single focus, which also shows the
     * failure colour, then sets continuous focus mode; parameter errors are only logged.
     */
    fun continuousFocus() {
        logger.logMethod()
        cancelAutoFocus()
        try {
            val params = cameraParameters
            Utils.enableContinuousFocus(params)
            cameraParameters = params
        } catch (e: RuntimeException) {
            logger.logException(e)
        }
    }

    fun setAutofocusCallback(autofocusCallback: AutofocusCallback?) {
        logger.logMethod()
        // Null resets it to the no-op callback.
        this.autofocusCallback = autofocusCallback ?: AutofocusCallback.NULL
    }

    fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback?) {
        logger.logMethod()
        this.cameraOpenCallback = cameraOpenCallback ?: CameraOpenCallback.NULL
    }

    /**
     * The camera result is moved to the UI queue before any state is touched.
     */
    override fun onAutoFocus(success: Boolean, camera: Camera) {
        logger.logMethod()
        post { handleAutoFocusResult(success, camera) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With pinch enabled, any multi-touch goes to the scale detector and cancels a running
        // focus so the two don't overlap.
        if (pinchToZoomEnabled.get() && event.pointerCount > 1) {
            cancelAutoFocus()
            pinchZoomDetector?.onTouchEvent(event)
            return true
        }

        // A single-finger press becomes a 150 px square centred on the touch. Resetting the paint
        // to white also restores full alpha, because the colour carries alpha, so a faded square
        // shows again.
        if (event.action == MotionEvent.ACTION_DOWN && isAutoFocusAvailable() && autoFocusOnTouch) {
            if (event.pointerCount == 1) {
                focusPaint.color = resources.getColor(android.R.color.white)
                val cx: Float = event.x
                val cy: Float = event.y
                val size = 75F
                touchFocusRect = Rect((cx - size).toInt(), (cy - size).toInt(), (cx + size).toInt(), (cy + size).toInt())
                invalidate()
                autoFocus()
                return true
            }
        }

        return super.onTouchEvent(event)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Drawn after the children so the square stays on top of the preview.
        touchFocusRect?.let {
            canvas.drawRect(it, focusPaint)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Builds the detector lazily, matching usePinchToZoom, so the setting can be changed
        // before attach.
        if (!pinchToZoomEnabled.get()) {
            pinchZoomDetector = null
        } else {
            if (pinchZoomDetector == null) {
                val gestureListener = CameraViewPinchGestureListener(this)
                pinchZoomDetector = ScaleGestureDetector(context, gestureListener)
            }
        }
    }

    fun addPictureCallback(pictureCallback: BasePictureCallback) {
        logger.logMethod()
        (cameraHost as CameraHost).addPictureCallback(pictureCallback)
    }

    fun removePictureCallback(pictureCallback: BasePictureCallback) {
        logger.logMethod()
        (cameraHost as CameraHost).removePictureCallback(pictureCallback)
    }

    fun setCaptureCallback(captureCallback: CaptureCallback) {
        logger.logMethod()
        (cameraHost as CameraHost).setShutterCallback(Camera.ShutterCallback {
            captureCallback.onImageCaptured()
        })
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun setShutterSound(enabled: Boolean) {
        logger.logMethod()
        // Without an attached view handler the request is dropped silently.
        getHandler()?.let {
            it.post {
                setShutterSoundEnabled(enabled)
            }
        }
    }

    private fun setShutterSoundEnabled(enabled: Boolean) {
        val info = Camera.CameraInfo()
        // Capability is read for camera id 0.
        Camera.getCameraInfo(0, info)
        camera?.let {
            if (info.canDisableShutterSound) {
                try {
                    it.enableShutterSound(enabled)
                } catch (e: RuntimeException) {
                    Log.e("CameraView", "Could not work with camera?", e)
                }
            }
        }
    }

    /**
     * The detector is dropped when disabled and built once when enabled.
     */
    fun usePinchToZoom(usePinchToZoom: Boolean) {
        pinchToZoomEnabled.set(usePinchToZoom)
        if (!pinchToZoomEnabled.get()) {
            pinchZoomDetector = null
        } else {
            if (pinchZoomDetector == null) {
                val gestureListener = CameraViewPinchGestureListener(this)
                pinchZoomDetector = ScaleGestureDetector(context, gestureListener)
            }
        }
    }

    fun setNormalizedZoomValue(zoom: Float) = setOpticalZoomLevel(zoom)

    @Deprecated("use setNormalizedZoomValue instead")
    fun setOpticalZoomLevel(zoomLevel: Float) {
        // Stored first so startPreviewSync applies it again later. Example: maxZoom 99 and level
        // 0.3 give index 29.
        opticalZoomLevel = zoomLevel
        getHandler()?.let {
            it.post {
                camera?.let { camera ->
                    try {
                        val params = camera.parameters
                        val curZoom = params.zoom
                        val zoomTo = (params.maxZoom * opticalZoomLevel).toInt()
                        if (zoomTo != curZoom) {
                            zoomTo(zoomTo).apply {
                                // Once the zoom completes, the camera's current parameters are
                                // written back through the sync setter.
                                onComplete = Runnable { setCameraParametersSync(camera.parameters) }
                            }.applyZoom()
                        }
                    } catch (e: RuntimeException) {
                        logger.e("Camera", "getCameraParameters(). Could not work with camera parameters.")
                    }
                }
            }
        }
    }

    fun setAbsoluteZoomValue(zoom: Float) {
        absoluteZoomValue = zoom
        getHandler()?.let {
            it.post {
                camera?.let { camera ->
                    try {
                        val params = camera.parameters
                        val currentZoom = params.zoom
                        val zoomRatios = params.zoomRatios
                        // Compares ratios instead of indices and stops early when the target ratio
                        // already matches.
                        val currentZoomRatio = zoomRatios[currentZoom]
                        val targetZoomIndex = absoluteZoomIndex(zoomRatios, params.maxZoom)

                        if (zoomRatios[targetZoomIndex] == currentZoomRatio) return@post

                        if (params.isZoomSupported) {
                            // Smooth zoom is started on the camera directly, while the plain case
                            // only sets the zoom on the local params object; both then go through
                            // zoomTo.
                            if (params.isSmoothZoomSupported) {
                                camera.startSmoothZoom(targetZoomIndex)
                            } else {
                                params.zoom = targetZoomIndex
                            }
                            zoomTo(targetZoomIndex).apply {
                                onComplete = Runnable { setCameraParametersSync(camera.parameters) }
                            }.applyZoom()
                        }
                    } catch (e: RuntimeException) {
                        logger.e("Camera", "getCameraParameters(). Could not work with camera parameters.")
                    }
                }
            }
        }
    }

    fun setOpticalZoomRange(zoomRange: ZoomRange) {
        // Clamps the stored level to the new range; while the level is still the unset -1 and the
        // range minimum is above it, this also sets the level to that minimum.
        opticalZoomRange = zoomRange
        // clamp current value
        if (opticalZoomLevel < opticalZoomRange.minZoomRatio) {
            setOpticalZoomLevel(opticalZoomRange.minZoomRatio)
        }
        if (opticalZoomLevel > opticalZoomRange.maxZoomRatio) {
            setOpticalZoomLevel(opticalZoomRange.maxZoomRatio)
            return
        }
    }

    fun setCameraModule(cameraModule: CameraModule) {
        (cameraHost as CameraHost).cameraModule = cameraModule
    }

    /**
     * Runs only for a tap square. White means a fresh tap: it turns green on success or red on
     * failure, then fades after 1 s. A square already showing a result is hidden at once.
     */
    private fun showFocusIndicator(success: Boolean) {
        touchFocusRect?.run {
            if (focusPaint.color != Color.WHITE) {
                focusPaint.alpha = 0
                invalidate()
            } else {
                focusPaint.color = ContextCompat.getColor(context, if (success) android.R.color.holo_green_light else android.R.color.holo_red_light)
                invalidate()
                postDelayed({ fadeFocusIndicator() }, 1000)
            }
        }
    }

    /**
     * Unlike setAbsoluteZoomValue, it changes only the passed params (or starts smooth zoom), so
     * the caller's following parameter write applies it.
     */
    private fun applyAbsoluteZoom(params: Camera.Parameters) {
        val camera = camera
        if (absoluteZoomValue != -1F && camera != null) {
            try {
                val currentZoom = params.zoom
                val zoomRatios = params.zoomRatios
                val currentZoomRatio = zoomRatios[currentZoom]

                val targetZoomIndex = absoluteZoomIndex(zoomRatios, params.maxZoom)

                if (zoomRatios[targetZoomIndex] == currentZoomRatio) return

                if (params.isZoomSupported) {
                    if (params.isSmoothZoomSupported) {
                        camera.startSmoothZoom(targetZoomIndex)
                    } else {
                        params.zoom = targetZoomIndex
                    }
                }
            } catch (e: RuntimeException) {
                logger.e("Camera", "getCameraParameters(). Could not work with camera parameters.")
            }
        }
    }

    /**
     * Index into [zoomRatios] for absoluteZoomValue, shared by setAbsoluteZoomValue and
     * applyAbsoluteZoom.
     */
    private fun absoluteZoomIndex(zoomRatios: List<Int>, maxZoom: Int): Int {
        // Ratios are hundredths, and the bounds are cut to whole multiples by integer division.
        // Example: ratios 100, 150, 200, 300, 400 with maxZoom 4 and value 2.5 give target 250;
        // the first ratio above it is at index 3, so index 2 (200) is chosen. A value of 1.0 or
        // below gives 0, and 4.0 or above gives 4.
        val maxZoomRatio = zoomRatios[maxZoom].div(100)
        val minZoomRatio = zoomRatios[0].div(100)
        val zoomRatioRange = minZoomRatio..maxZoomRatio
        val targetZoomRatio = absoluteZoomValue * 100

        return when {
            absoluteZoomValue <= zoomRatioRange.start -> 0
            absoluteZoomValue >= zoomRatioRange.endInclusive -> maxZoom
            else ->
                zoomRatios.indexOfFirst { it > targetZoomRatio }.minus(1)
        }
    }

    companion object {
        /**
         * Maps 0..1 onto the camera's -1000..1000 area space and clamps. Example: 0.25 becomes
         * 2000*0.25-1000 = -500, and 1.2 becomes 1400, clamped to 1000.
         */
        private fun Float.toFocusCoordinate(): Int {
            val areaSpan = 1000 * 2
            val value = (areaSpan * this - 1000).roundToInt()
            return when {
                value > 1000 -> 1000
                value < -1000 -> -1000
                else -> value
            }
        }
    }
}
