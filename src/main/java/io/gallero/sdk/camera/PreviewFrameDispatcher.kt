/*
 * Receives NV21 preview frames from the legacy Camera API in two preallocated callback buffers and
 * passes each accepted frame to the registered FrameHandlers on one background thread.
 * onPreviewFrame admits a frame only when none is in flight. queueFrame then takes the slot and
 * queues dispatchFrame, which works out orientation, finder rectangle and visible area, mirrors
 * front-module frames, and queues one delivery task per handler and then a release task. A
 * per-frame AtomicBoolean makes later handlers skip once one returns true. The release task
 * returns the buffer and frees the slot, and setPreviewSize must run first to install the callback
 * and the buffers.
 */
package io.gallero.sdk.camera

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Camera
import io.gallero.sdk.image.ImageRef
import io.gallero.sdk.ui.camera.util.CameraImageUtils
import io.gallero.sdk.ui.camera.util.PreviewImageUtil
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The buffer holds **two** preallocated frames.
 *
 * Frame information is provided on Frame thread along with a real frame {@link FrameHandler#processFrame(Frame)}.
 *
 *
 * Buffering logic will fail if {@link FrameHandler#processFrame(Frame)} will deliver any reference to real frame somewhere in the caller code.
 */
class PreviewFrameDispatcher(internal val cameraView: CameraView) : PreviewBuffer, Camera.PreviewCallback {

    companion object {
        /**
         * Runs on the camera callback path before the dispatch task is queued, taking the single
         * in-flight slot that releaseFrameBuffer later gives back.
         */
        private fun incrementInFlight(cameraView: CameraView, previewFrameDispatcher: PreviewFrameDispatcher) {
            cameraView.logger.logMethod()
            previewFrameDispatcher.inFlightFrames.incrementAndGet()
        }


        /**
         * Runs on the frame thread and only prepares data and queues further tasks; it does not
         * call handlers itself.
         */
        private fun dispatchFrame(previewFrameDispatcher: PreviewFrameDispatcher, cameraView: CameraView, frame: ByteArray) {
            // Starts false so the first handler always runs, and is shared by every handler task
            // and the release task of this frame.
            val frameDone = AtomicBoolean(false)
            // These dimensions are captured once and passed to each handler task for this frame.
            val previewWidth = previewFrameDispatcher.previewWidth
            val previewHeight = previewFrameDispatcher.previewHeight

            val cameraInfo = Camera.CameraInfo()
            Camera.getCameraInfo(previewFrameDispatcher.cameraView.cameraHost.cameraId, cameraInfo)

            // For a front-facing camera at display orientation 90 or 270, 180 is added, so 90
            // becomes 270 and 270 becomes 90. Every other case uses the display orientation
            // unchanged.
            var orientation: Int  =
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT &&
                    previewFrameDispatcher.cameraView.displayOrientation % 180 != 0) {
                (cameraView.displayOrientation + 180) % 360
            } else {
                cameraView.displayOrientation
            }

            // These defaults are used when cameraParameters is null: no finder rectangle and the
            // whole frame, 0 to 1 on both axes, as the visible area.
            var finderRect: Rect? = null
            var visibleRectF: RectF = RectF(0f, 0f, 1f, 1f)

            cameraView.cameraParameters?.let { cameraParameters ->
                val previewSize = cameraParameters.previewSize
                val parametersHeight = previewSize.height
                val parametersWidth = previewSize.width

                val finderWidth: Int
                val finderHeight: Int

                // At 0 or 180 the finder width is the longer side, and otherwise it is the shorter
                // side. For a 1280x720 preview this gives 1280x720 at orientation 0 and 720x1280
                // at orientation 90.
                if (orientation == 0 || orientation == 180) {
                    finderWidth = if (parametersWidth < parametersHeight) parametersHeight else parametersWidth
                    finderHeight = if (parametersWidth >= parametersHeight) parametersHeight else parametersWidth
                } else {
                    finderWidth = if (parametersWidth > parametersHeight) parametersHeight else parametersWidth
                    finderHeight = if (parametersWidth <= parametersHeight) parametersHeight else parametersWidth
                }

                val host = cameraView.cameraHost as CameraHost
                val previewMode = host.previewMode
                val finderRectF = cameraView.calculateFinderRectF(finderWidth, finderHeight, previewMode)
                val candidateVisibleRectF = cameraView.calculateVisibleRectF(finderWidth, finderHeight, previewMode)

                var calculatedFinderRect: Rect? = null

                if (finderRectF != null) {
                    // The finder RectF is scaled by the finder size, truncating to pixels. For
                    // example, 0.1, 0.25, 0.9, 0.75 on a 720x1280 finder gives Rect(72, 320, 648,
                    // 960).
                    calculatedFinderRect =
                    Rect(
                        (finderWidth.toFloat() * finderRectF.left).toInt(),
                        (finderHeight.toFloat() * finderRectF.top).toInt(),
                        (finderWidth.toFloat() * finderRectF.right).toInt(),
                        (finderHeight.toFloat() * finderRectF.bottom).toInt()
                    )

                    // The rectangle is rejected if any edge falls outside the finder or if it has
                    // no width or height.
                    if (calculatedFinderRect.left < 0
                        || calculatedFinderRect.left > finderWidth
                        || calculatedFinderRect.top < 0
                        || calculatedFinderRect.top > finderHeight
                        || calculatedFinderRect.right < 0
                        || calculatedFinderRect.right > finderWidth
                        || calculatedFinderRect.bottom < 0
                        || calculatedFinderRect.bottom > finderHeight
                        || calculatedFinderRect.width() <= 0
                        || calculatedFinderRect.height() <= 0
                    ) {

                        cameraView.logger.e(
                            "Camera",
                            "Finder overlay layout does not fit to the Camera preview frame."
                        )

                        // On a bad layout only the release task is queued, so no handler sees the
                        // frame but the buffer and slot are still returned. The return leaves
                        // dispatchFrame itself, because let is inline.
                        previewFrameDispatcher.queueBufferRelease(frame, frameDone)
                        return
                    }

                    // The host receives the four corners clockwise from top-left, still in
                    // fractional coordinates.
                    host.setCurrentFinderRectF(listOf(
                        PointF(finderRectF.left, finderRectF.top),
                        PointF(finderRectF.right, finderRectF.top),
                        PointF(finderRectF.right, finderRectF.bottom),
                        PointF(finderRectF.left, finderRectF.bottom)
                    ))
                } else {
                    // Without a finder the host's corner list is cleared.
                    host.setCurrentFinderRectF(emptyList())
                }

                finderRect = calculatedFinderRect
                visibleRectF = candidateVisibleRectF
            }

            val cameraHost = cameraView.cameraHost as CameraHost
            // For the FRONT module, the frame is converted to a bitmap, mirrored and converted
            // back into a new NV21 array, so handlers see mirrored data while the camera's buffer
            // stays untouched.
            val preparedFrame: ByteArray =
            if (cameraHost.cameraModule == CameraModule.FRONT) {
                val bitmap = PreviewImageUtil.convertNV21ToBitmap(frame, previewFrameDispatcher.previewWidth, previewFrameDispatcher.previewHeight, 0)
                val matrix = Matrix()
                // The image is flipped vertically at display orientations other than 0 and 180,
                // and horizontally otherwise.
                if (previewFrameDispatcher.cameraView.displayOrientation != 0 && previewFrameDispatcher.cameraView.displayOrientation != 180) {
                    matrix.preScale(1.0f, -1.0f)
                } else {
                    matrix.preScale(-1.0f, 1.0f)
                }
                val mirroredBitmap = Bitmap.createBitmap(bitmap, 0, 0, previewFrameDispatcher.previewWidth, previewFrameDispatcher.previewHeight, matrix, true)
                val data = CameraImageUtils.bitmapToNv21(mirroredBitmap, previewFrameDispatcher.previewWidth, previewFrameDispatcher.previewHeight)
                // Both bitmaps are recycled only after bitmapToNv21 has produced the separate data
                // array.
                bitmap.recycle()
                mirroredBitmap.recycle()
                data
            } else {
                frame
            }

            // Handler deliveries are queued behind this task on the single frame thread, and the
            // release task is queued after all of them, so the buffer is only returned once every
            // handler has run or been skipped. The handlers are copied under the lock that add and
            // remove take.
            synchronized(previewFrameDispatcher.frameHandlers) { previewFrameDispatcher.frameHandlers.toList() }.forEach { frameHandler ->

                previewFrameDispatcher.queueHandlerFrame(
                    frameDone,
                    frameHandler,
                    preparedFrame,
                    previewWidth,
                    previewHeight,
                    orientation,
                    finderRect,
                    visibleRectF)
            }

            // Queued after every handler task, so it runs last on the single thread, and it
            // returns the original camera buffer, not preparedFrame.
            previewFrameDispatcher.queueBufferRelease(frame, frameDone)
        }

        private fun deliverToHandler(
            frameDone: AtomicBoolean,
            frameHandler: FrameHandler,
            frame: ByteArray,
            previewWidth: Int,
            previewHeight: Int,
            orientation: Int,
            finderRect: Rect?,
            visibleRectF: RectF,
            cameraView: CameraView
        ) {

            // Skips this handler once an earlier handler for the same frame returned true.
            if (frameDone.get()) return
            // Each handler gets its own ImageRef, built over the byte array shared by this frame's
            // handlers.
            val image = ImageRef.fromNv21(
                frame,
                previewWidth,
                previewHeight
            )

            val finderInnerThreshold = cameraView.finderInnerThreshold
            val finderOuterThreshold = cameraView.finderOuterThreshold
            val cameraHost = cameraView.cameraHost as CameraHost
            val cameraModule = cameraHost.cameraModule
            // analyzerFrameMirrored matches the mirroring that dispatchFrame applies to
            // FRONT-module frames.
            val isFrontCamera = cameraModule == CameraModule.FRONT

            val frame = FrameHandler.Frame(
                frame = image,
                width = previewWidth,
                height = previewHeight,
                frameOrientation = orientation,
                finderRect = finderRect,
                visibleRect = visibleRectF,
                finderInnerThresholdPx = finderInnerThreshold,
                finderOuterThresholdPx = finderOuterThreshold,
                cameraModule = cameraModule,
                analyzerFrameMirrored = isFrontCamera)

            // The handler's result overwrites the flag. True makes the remaining handlers skip,
            // and false lets the next one run.
            frameDone.set(frameHandler.processFrame(frame))
        }

        /**
         * Frees the in-flight slot and then hands the buffer back to the camera for refilling,
         * whatever the value of frameDone.
         */
        private fun releaseFrameBuffer(
            cameraView: CameraView,
            frameDone: AtomicBoolean,
            previewFrameDispatcher: PreviewFrameDispatcher,
            frame: ByteArray
        ) {
            cameraView.logger.logMethod();
            previewFrameDispatcher.inFlightFrames.decrementAndGet()
            cameraView.addPreviewCallbackBuffer(frame)
        }


        /**
         * The executor's ThreadFactory uses this to give its single worker the name
         * FRAME_DISPATCHER.
         */
        private fun createFrameThread(runnable: Runnable): Thread {
            val thread = Thread(runnable)
            thread.name = "FRAME_DISPATCHER"
            return thread
        }
    }

    /**
     * The dimensions are zero until setPreviewSize runs, and are read by dispatchFrame for
     * conversion and for the Frame it builds.
     */
    private var previewWidth: Int = 0
    private var previewHeight: Int = 0

    /**
     * A single thread runs dispatch, handler and release tasks strictly in submission
     * order; with DiscardPolicy, tasks submitted after shutdown are dropped instead of throwing.
     */
    internal val executor = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), ThreadFactory {
        createFrameThread(it)
    }, ThreadPoolExecutor.DiscardPolicy())

    /**
     * Counts frames between queueing and buffer release; onPreviewFrame rejects new frames while
     * it is at least one.
     */
    private val inFlightFrames = AtomicInteger(0)

    /**
     * mutableSetOf keeps insertion order, so handlers are served in registration order and a
     * handler added twice is kept once.
     */
    private val frameHandlers = mutableSetOf<FrameHandler>()

    override fun addFrameHandler(frameHandler: FrameHandler) {
        cameraView.logger.logMethod()
        synchronized(frameHandlers) { frameHandlers.add(frameHandler) }
    }

    override fun removeFrameHandler(frameHandler: FrameHandler) {
        cameraView.logger.logMethod()
        synchronized(frameHandlers) { frameHandlers.remove(frameHandler) }
    }

    /**
     * Matches on the exact runtime class, not on subclasses, and returns the first match in
     * registration order.
     */
    override fun getAttachedFrameHandler(clazz: Class<out FrameHandler>): FrameHandler? {
        cameraView.logger.logMethod()
        return synchronized(frameHandlers) { frameHandlers.find { frameHandler: FrameHandler -> frameHandler.javaClass == clazz } }
    }

    /**
     * The callback is detached while the size changes and then reattached. Two buffers of 12 bits
     * per pixel are queued, which is 1,382,400 bytes each for 1280x720.
     */
    @Synchronized
    fun setPreviewSize(width: Int, height: Int) {
        cameraView.setPreviewCallbackSync(null)
        previewWidth = width
        previewHeight = height
        cameraView.setPreviewCallbackSync(this)

        cameraView.addPreviewCallbackBufferSync(
            ByteArray(ImageFormat.getBitsPerPixel(ImageFormat.NV21) * width * height / 8)
        )

        cameraView.addPreviewCallbackBufferSync(
            ByteArray(ImageFormat.getBitsPerPixel(ImageFormat.NV21) * width * height / 8)
        )
    }

    @Synchronized
    override fun onPreviewFrame(frame: ByteArray?, camera: Camera) {
        // A null frame is dropped without returning a buffer.
        if (frame == null) return
        if (inFlightFrames.get() >= 1) {
            // While a frame is in flight, the buffer goes straight back to the camera so it can be
            // refilled, and this frame is lost.
            cameraView.addPreviewCallbackBuffer(frame)
            cameraView.logger.e("Camera", "Frame rejected - too many frames in processing")
            return
        }
        // Queueing happens under the handler-set lock, the same lock that add and remove take.
        synchronized(frameHandlers) { queueFrame(frame) }
    }

    private fun queueFrame(frame: ByteArray) {
        if(executor.isShutdown) return
        try {
            // The slot is taken here, before the dispatch task is queued, so a frame that arrives
            // while this one waits for the frame thread is rejected.
            incrementInFlight(cameraView, this)

            executor.execute {
                dispatchFrame(this, cameraView, frame)
            }
        } catch (ex: Exception) {
            cameraView.logger.logException(ex)
        }
    }

    private fun queueHandlerFrame(
        frameDone: AtomicBoolean,
        frameHandler: FrameHandler,
        frame: ByteArray,
        previewWidth: Int,
        previewHeight: Int,
        orientation: Int,
        finderRect: Rect?,
        visibleRectF: RectF)
    {
        // After shutdown this is a no-op. DiscardPolicy also drops any task that races with
        // shutdown.
        if (executor.isShutdown) return
            try {
            executor.execute {
                    deliverToHandler(
                        frameDone,
                        frameHandler,
                        frame,
                        previewWidth,
                        previewHeight,
                        orientation,
                        finderRect,
                        visibleRectF,
                        cameraView)
                }
            } catch (ex: Exception) {
                cameraView.logger.logException(ex)
            }
        }

        /**
         * Like queueHandlerFrame, this does nothing once the executor is shut down, so
         * releaseFrameBuffer will not run for this frame.
         */
        private fun queueBufferRelease(frame: ByteArray, frameDone: AtomicBoolean) {
            if (executor.isShutdown) return
            try {
                executor.execute {
                    releaseFrameBuffer(cameraView, frameDone, this, frame)
                }
            } catch (ex: Exception) {
                cameraView.logger.logException(ex)
            }
        }
    }
