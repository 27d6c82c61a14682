/*
 * Turns each CameraX analysis frame into one or more images and offers them, in order, to the
 * registered frame handlers. `analyze` drops a frame when another analysis is still counted as
 * running or when no handler is registered. Otherwise it works out the frame's rotation and
 * upright size, then checks the view's finder rectangle and publishes it to the view as a polygon.
 * It builds one full-frame image from the YUV planes and crops it once per cropping mode, then
 * closes the camera frame and hands the images to the handlers. It may then pause to hold the
 * view's frame-rate limit, and it always closes every image it made.
 */
package io.gallero.sdk.ui.camera

import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import io.gallero.common.Result
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.FrameHandler.FrameCroppingMode
import io.gallero.sdk.image.ImageOrigin
import io.gallero.sdk.image.ImageRef
import io.gallero.sdk.image.RawImageLoadOptions
import io.gallero.sdk.ui.camera.util.CameraImageUtils
import io.gallero.sdk.util.ImageUtils
import io.gallero.sdk.util.log.LoggerProvider
import io.gallero.tools.utils.kotlin.currentSyncTimeMillis
import java.util.concurrent.atomic.AtomicInteger

/**
 * Camera frame analyzer.
 * Converts camera frames to images, crops them for the registered frame handlers
 * and passes them to these handlers.
 */
internal class CameraFrameAnalyzer(@JvmField val view: GalleroCameraXView) : ImageAnalysis.Analyzer {

    /**
     * Insertion order is the order in which `analyze` offers frames to handlers, and a handler
     * added twice is kept once. All access synchronizes on the set itself, and `analyze` works on
     * a copy, so changes take effect from the next frame.
     */
    @JvmField
    val frameHandlers = LinkedHashSet<FrameHandler>()

    /**
     * Counts analyses in progress: incremented once the skip checks pass and decremented in the
     * `finally` block, so any frame arriving meanwhile is dropped.
     */
    @JvmField
    val activeAnalyses = AtomicInteger(0)

    /**
     * Start time of the current analysis, the reference point for the frame-rate wait at the end
     * of `analyze`.
     */
    @JvmField
    var lastSyncTimeMillis = 0L

    fun addFrameHandler(frameHandler: FrameHandler) {
        synchronized(frameHandlers) {
            frameHandlers.add(frameHandler)
        }
    }

    fun removeFrameHandler(frameHandler: FrameHandler) {
        synchronized(frameHandlers) {
            frameHandlers.remove(frameHandler)
        }
    }

    /**
     * Every path out of the `try`, including the early return for a finder that does not fit, goes
     * through the `finally` block, which closes the images and releases the slot in
     * `activeAnalyses`.
     */
    override fun analyze(image: ImageProxy) {
        // Skip the frame if an analysis is already running or no frame handlers are registered.
        val localFrameHandlers = synchronized(frameHandlers) { frameHandlers.toList() }
        if (activeAnalyses.get() >= 1 || localFrameHandlers.isEmpty()) {
            // A skipped frame is closed right away so CameraX can deliver the next one.
            image.close()
            return
        }

        lastSyncTimeMillis = currentSyncTimeMillis()
        activeAnalyses.incrementAndGet()
        val preparedImages = mutableMapOf<FrameCroppingMode, ImageRef>()
        var originalImageClosed = false

        try {
            // Mirroring adds a half turn, e.g. 90 becomes 270 and 270 becomes 90.
            val rotation = if (view.mirrorAnalyzerFrame) {
                (image.imageInfo.rotationDegrees + 180) % 360
            } else {
                image.imageInfo.rotationDegrees
            }

            val rawWidth = image.width
            val rawHeight = image.height
            val width: Int
            val height: Int

            // The sizes come from min and max, not from the raw order, e.g. raw 640x480 at
            // rotation 90 gives width 480 and height 640, an upright portrait frame.
            if (rotation == 0 || rotation == 180) {
                width  = rawWidth.coerceAtLeast(rawHeight);
                height = rawWidth.coerceAtMost(rawHeight);
            } else {
                // 90 or 270 degrees
                width = rawWidth.coerceAtMost(rawHeight);
                height  = rawWidth.coerceAtLeast(rawHeight);
            }

            // Both rectangles are fractions of the upright frame and may be null.
            var relFinderInnerRect = view.calculateFinderRectF(width, height, view.previewMode)
            var relVisibleRect = view.calculateVisibleRectF(width, height, view.previewMode)

            // The fractions are scaled to pixels, e.g. left 0.1 of width 480 becomes 48.
            val absFinderInnerRect = relFinderInnerRect?.let {
                Rect(
                    (it.left * width).toInt(),
                    (it.top * height).toInt(),
                    (it.right * width).toInt(),
                    (it.bottom * height).toInt())
            }

            absFinderInnerRect?.let {
                // A finder rectangle outside the frame or with no area ends the analysis without
                // updating `finderPolygon` or calling any handler.
                if (it.left < 0 || it.left > width
                    || it.top < 0 || it.top > height
                    || it.right < 0 || it.right > width
                    || it.bottom < 0 || it.bottom > height
                    || it.width() <= 0 || it.height() <= 0) {
                    LoggerProvider.getLogger().e(
                        "Camera",
                        "Finder overlay layout does not fit to the Camera preview frame."
                    )
                    return
                }
            }

            relFinderInnerRect?.let {
                // polygon goes clockwise
                //
                // 0:left-top        →        1:right-top
                //        ↑                        ↓
                // 3:left-bottom     ←        2:right-bottom
                val polygon = listOf(
                    PointF(it.left,  it.top),
                    PointF(it.right, it.top),
                    PointF(it.right, it.bottom),
                    PointF(it.left,  it.bottom),
                )
                // The polygon stays in relative coordinates, and an empty list means there is no
                // finder.
                view.finderPolygon = polygon
            } ?: run {
                view.finderPolygon = listOf()
            }

            //we create the full frame first and then crop from this frame for the other handlers
            val modifiedRects = mutableMapOf<FrameCroppingMode, Rect>()
            // The full frame is made once from the raw-sized planes, and every crop is cut from
            // it.
            val fullFrame = createImageRef(image.planes, rawWidth, rawHeight, rotation).also {
                preparedImages[FrameCroppingMode.FullFrame] = it
            }
            localFrameHandlers.forEach { handler ->
                val mode = handler.frameCroppingMode
                if (mode == FrameCroppingMode.FullFrame) {
                    return@forEach
                }

                // With no finder the rect is null, so `cropImage` returns the full frame itself
                // and several modes can share one `ImageRef`.
                val modifiedRect =  absFinderInnerRect?.let {
                    CameraImageUtils.calculateModifiedRect(mode, it, rawWidth, rawHeight, rotation)
                }
                val croppedImage = cropImage(modifiedRect, fullFrame)
                preparedImages[mode] = croppedImage
                modifiedRect?.let { modifiedRects[mode] = it }
            }

            // The camera frame is closed only after all images are created; the flag keeps the
            // `finally` block from closing it a second time.
            image.close()
            originalImageClosed = true

            if (absFinderInnerRect != null &&
                localFrameHandlers.none {it.frameCroppingMode == FrameCroppingMode.FullFrame}
            ) {
                // The full frame stays open while a crop that failed returned it in its place;
                // then the finally block closes it. Without a finder rect every crop returned it.
                preparedImages.remove(FrameCroppingMode.FullFrame)?.takeUnless { it in preparedImages.values }?.close()
            }

            // Process frames. A handler returning true keeps the frame from being passed
            // to the next handlers
            var frameProcessed = false
            // Handlers run in registration order, and all later handlers are skipped once one
            // returns true.
            localFrameHandlers.forEach { handler ->
                if (frameProcessed) return@forEach
                val preparedImage = preparedImages[handler.frameCroppingMode]
                if (preparedImage == null) {
                    LoggerProvider.getLogger().e("GalleroCameraXView", "No image found for frame handler: ${handler.frameCroppingMode}")
                    return@forEach
                }
                // This is null for full-frame handlers and when there is no finder.
                val modifiedRect = modifiedRects[handler.frameCroppingMode]
                if (view.config.saveDebugFramesSequence) {
                    CameraImageUtils.saveFramesSequence(preparedImage, handler::class.java.name)
                }
                val frame = FrameHandler.Frame(
                    preparedImage,
                    rawWidth,
                    rawHeight,
                    rotation,
                    modifiedRect,
                    relVisibleRect,
                    view.innerFinderThreshold,
                    view.outerFinderThreshold,
                    view.cameraModule,
                    view.mirrorAnalyzerFrame,
                )
                frameProcessed = handler.processFrame(frame)
            }

            view.analyzerFpsLimit?.let { fpsLimit ->
                if (fpsLimit > 0) {
                    // waitTime is what is left of one frame period at fpsLimit after the time spent
                    // since lastSyncTimeMillis, e.g. 40 ms of analysis at 10 fps leaves 60 ms.
                    val waitTime = (1000 / fpsLimit).toLong() - (currentSyncTimeMillis() - lastSyncTimeMillis)
                        if (waitTime > 0) {
                            // The analyzer is detached while the thread sleeps, and an interrupt
                            // ends the sleep early but keeps the thread's interrupt flag set.
                            view.imageAnalysis?.clearAnalyzer();
                            try {
                                Thread.sleep(waitTime);
                            } catch (e: InterruptedException) {
                                Thread.currentThread().interrupt();
                            } finally {
                                // The analyzer is attached again only while the view is still in a
                                // window and its executor still accepts work.
                                if (view.isAttachedToWindow && !view.analyzerExecutor.isShutdown) {
                                    view.imageAnalysis?.setAnalyzer(view.analyzerExecutor, view.frameAnalyzer);
                                }
                            }
                        }
                }
            }
        } finally {
            if (!originalImageClosed) {
                runCatching { image.close() }
            }
            // The same `ImageRef` can sit under several modes, so `close` may run on it more than
            // once; `runCatching` keeps one failing close from stopping the rest.
            preparedImages.values.forEach { preparedImage ->
                runCatching { preparedImage.close() }
            }
            preparedImages.clear()
            activeAnalyses.decrementAndGet()
        }
    }

    /**
     * This returns the crop on success and otherwise the input image itself, so callers may get
     * back the very object they passed in.
     */
    fun cropImage(cropRect: Rect?, image: ImageRef): ImageRef {
        if (cropRect != null) {
            val rectF = RectF(cropRect)
            // The `?: image` also falls back to the uncropped image when the success data is null.
            return view.imageProcessor.cropRect(image, rectF).let { result ->
                if (result is Result.Success) {
                    result.data
                } else {
                    LoggerProvider.getLogger().e("GalleroCameraXView", "Failed to crop image: $result")
                    image
                }
            } ?: image
        } else {
            return image
        }
    }

    /**
     * Planes 0, 1 and 2 are taken as Y, U and V, and each plane's row and pixel strides are passed
     * on. The origin mirrors the image horizontally when analyzer mirroring is on, and the
     * rotation is converted and applied on load.
     */
    fun createImageRef(planes: Array<ImageProxy.PlaneProxy>, width: Int, height: Int, rotation: Int): ImageRef {
        val yPlane = planes[0]
        val uPlane = planes[1]
        val vPlane = planes[2]
        return ImageRef.fromYUV420(
            yPlane.buffer, yPlane.rowStride, yPlane.pixelStride,
            uPlane.buffer, uPlane.rowStride, uPlane.pixelStride,
            vPlane.buffer, vPlane.rowStride, vPlane.pixelStride,
            width, height,
            RawImageLoadOptions(
                origin = if (view.mirrorAnalyzerFrame) ImageOrigin.TOP_RIGHT else ImageOrigin.TOP_LEFT,
                rotationOnLoad = ImageUtils.toImageRotation(rotation)
            )
        )
    }
}
