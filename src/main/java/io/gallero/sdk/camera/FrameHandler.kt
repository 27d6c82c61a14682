package io.gallero.sdk.camera

import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import io.gallero.sdk.image.ImageRef
import io.gallero.sdk.util.PolygonHelper

/**
 * A callback handler that will be called with camera frames.
 * */
abstract class FrameHandler {

    /**
     * Extension defining expectations that we have towards particular [FrameHandler] implementation.
     */
    sealed class FrameCroppingMode {

        /**
         * Expect all pixels visible in camera i.e. "whatever user see is what you get".
         */
        object FullFrame : FrameCroppingMode()

        /**
         * Expect pixels visible by finder.
         */
        object CropToFinder : FrameCroppingMode()

        /**
         * Expect square of pixels visible by finder i.e. non square areas will not be included.
         */
        object SquareToFrameCropping : FrameCroppingMode()

        /**
         * Expect cropping to finder area and add some padding.
         *
         * @param padding number of pixels added to finder box in every direction e.g. if finder width is 300 and
         *                padding is equals 20 pixels, then width of output CropWithPadding image will be 340 (300 + 20 + 20).
         */
        data class CropWithPadding(val padding: Int): FrameCroppingMode()
    }

    /**
     * Frame data that depends on used camera UI implementation.
     */
    data class Frame(
        /** Actual preview frame. */
        val frame: ImageRef,
        /** Actual frame width. */
        val width: Int,
        /** Actual frame height. */
        val height: Int,
        /** Frame orientation in degrees. */
        val frameOrientation: Int,
        /** A rectangular area where the document is expected. */
        val finderRect: Rect?,
        /**
         * Visible rectangle area of the [frame].
         */
        val visibleRect: RectF?,
        /** Inner finder threshold in pixels. */
        val finderInnerThresholdPx: Int,
        /** Outer finder threshold in pixels. */
        val finderOuterThresholdPx: Int,
        /** CameraModule which provided the Frame */
        val cameraModule: CameraModule,
        /**
         * Whether the [frame] provided to the analyzer is mirrored.
         */
        val analyzerFrameMirrored: Boolean
    ) {
        /**
         * Empty placeholder frame: null image, zero size and no finder or visible rect, back
         * camera, not mirrored.
         */
        @Suppress("ConstructorParameterNaming")
        constructor() : this(
            ImageRef(null, false), 0, 0, 0,
            null, null, 0, 0, CameraModule.BACK, false
        )

        // Frames are compared by image id and geometry; camera module and mirroring are ignored.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Frame

            // Two frames are equal only if their images share a unique id; pixel contents are
            // never compared.
            if (frame.uniqueId != other.frame.uniqueId) return false
            if (width != other.width) return false
            if (height != other.height) return false
            if (frameOrientation != other.frameOrientation) return false
            if (finderRect != other.finderRect) return false
            if (visibleRect != other.visibleRect) return false
            if (finderInnerThresholdPx != other.finderInnerThresholdPx) return false
            if (finderOuterThresholdPx != other.finderOuterThresholdPx) return false

            return true
        }

        override fun hashCode(): Int {
            // A null image id hashes to 0, matching equals, which treats two null ids as equal.
            var result = frame.uniqueId?.hashCode() ?: 0
            // The 31-multiplier chain follows the fields in the same order as equals, so equal
            // frames always give equal hashes.
            result = 31 * result + width
            result = 31 * result + height
            result = 31 * result + frameOrientation
            result = 31 * result + (finderRect?.hashCode() ?: 0)
            result = 31 * result + (visibleRect?.hashCode() ?: 0)
            result = 31 * result + finderInnerThresholdPx
            result = 31 * result + finderOuterThresholdPx
            return result
        }
    }

    /** If disabled, nothing will be received */
    open var isEnabled: Boolean = true

    /**
     * Handles a single camera frame.
     * Returns `true` if the frame was handled and `false` otherwise.
     */
    abstract fun handleFrame(previewFrame: Frame): Boolean

    /**
     * Defines how [Frame]'s Bitmap will be cropped before it is provided to [handleFrame].
     * Default implementation returns cropping of a Frame's Bitmap to Frame's FinderRect.
     *
     * @see FrameCroppingMode
     */
    open val frameCroppingMode: FrameCroppingMode
        get() = FrameCroppingMode.CropToFinder

    /** Returns `true` if processing successful and `false` otherwise. */
    fun processFrame(previewFrame: Frame): Boolean {
        // A disabled handler never reaches handleFrame and reports false.
        if (!isEnabled) return false
        if (handleFrame(previewFrame)) {
            return true
        }
        return false
    }

    /** Returns `true` if processing successful and `false` otherwise. */
    fun processResult(block: () -> Boolean): Boolean {
        // The block only runs while enabled; a disabled handler skips it entirely and returns
        // false.
        if (!isEnabled) return false
        if (block()) {
            return true
        }
        return false
    }

    companion object {
        /**
         * Maps polygon points given relative to the finder into frame coordinates.
         * The transformation does not modify the input.
         *
         * @param polygon input polygon to transform.
         * @param orientation orientation of frame defining given polygon in degrees.
         * @param finderRect camera view finder Rect(left, top, right, bottom) defined for given frame contained in polygon.
         */
        @JvmStatic
        fun mapPolygonToPointsArray(
            polygon: List<Point>,
            frameWidth: Int,
            frameHeight: Int,
            orientation: Int,
            finderRect: Rect
        ) : List<Point> {
            // Unlike the float overload, the points are pixels of the finder crop, so they only
            // move by the finder's left and top, e.g. point (1,1) with a finder at (10,20) gives
            // (11,21).
            val offsetX = finderRect.left
            val offsetY = finderRect.top

            return polygon.map { point ->
                Point(
                    point.x + offsetX,
                    point.y + offsetY
                )
            }
        }

        /**
         * Transform normalized polygon points given relative to the finder into normalized frame coordinates.
         * The transformation does not modify the input.
         *
         * @param polygon input polygon to transform.
         * @param orientation orientation of frame defining given polygon in degrees.
         * @param finderRect camera view finder Rect(left, top, right, bottom) defined for given frame contained in polygon.
         */
        @JvmStatic
        fun mapPolygonToPointsArray(
            polygon: List<PointF>,
            frameWidth: Int,
            frameHeight: Int,
            orientation: Int,
            finderRect: RectF
        ) : List<PointF> {
            // At 90 or 270 degrees the frame is rotated, so width and height swap, e.g. a
            // 1920x1080 frame at 90 degrees gives width 1080, height 1920.
            val width = if (orientation % 180 == 0) frameWidth else frameHeight
            val height = if (orientation % 180 == 0) frameHeight else frameWidth

            val scaleToFinderWidth = finderRect.width()
            val scaleToFinderHeight = finderRect.height()

            val offsetX = finderRect.left
            val offsetY = finderRect.top

            // Each coordinate is scaled from finder-normalized to pixels, shifted by the finder
            // offset, then normalized by the frame size, e.g. x 0.5 with finder width 400 at left
            // 100 in a 1000-wide frame gives (200 + 100) / 1000 = 0.3.
            return polygon.map { point ->
                PointF(
                    PolygonHelper.imageToNormalizedCoordinates(PolygonHelper.normalizedToImageCoordinates(point.x, scaleToFinderWidth) + offsetX, width),
                    PolygonHelper.imageToNormalizedCoordinates(PolygonHelper.normalizedToImageCoordinates(point.y, scaleToFinderHeight) + offsetY, height)
                )
            }
        }
    }
}
