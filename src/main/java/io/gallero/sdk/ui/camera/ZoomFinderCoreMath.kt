/*
 * Computes overlay paddings that place a finder of the required aspect ratio inside the camera
 * preview, with its height scaled by zoomLevel. calculateInsets stores the measured size, derives
 * the preview frame and margins, sizes the finder, and reports the insets to onRecalculateDelegate
 * before storing them as overlay paddings. zoomLevel must be set before calculateInsets runs for a
 * new value to take effect.
 */
package io.gallero.sdk.ui.camera

import androidx.core.graphics.Insets
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class ZoomFinderCoreMath : FinderCoreMath() {

    override fun calculateInsets(measuredWidth: Int, measuredHeight: Int): Insets {
        var left = 0
        var top = 0
        var right = 0
        var bottom = 0

        this.measuredWidth = measuredWidth
        this.measuredHeight = measuredHeight

        val previewFrameSize = calculatePreviewFrameSize(measuredWidth, measuredHeight)
        val previewWidth = previewFrameSize.first
        val previewHeight = previewFrameSize.second

        // Centering margins of the preview inside the view, e.g. a 1080x1920 view with a 1080x1440
        // preview gives 240 vertically and 0 horizontally.
        val yMarginWithoutSafe = (measuredHeight - previewHeight) / 2
        val xMarginWithoutSafe = (measuredWidth - previewWidth) / 2

        val sumXInsets: Int = sumInsets.run { this.left + this.right }
        val sumYInsets: Int = sumInsets.run { this.top + this.bottom }
        // Space left for the finder after the summed insets are taken from the preview size.
        val paddingTargetWidth = previewWidth - sumXInsets
        val paddingTargetHeight = previewHeight - sumYInsets

        // A non-positive fixed height or preview height is replaced by DEFAULT_HEIGHT, then the
        // smaller is used, e.g. fixed 300 and preview 1440 give 300.
        val baseFinderHeight = min (
            fixedFinderHeightInPx.takeIf { it > 0 } ?: DEFAULT_HEIGHT,
            previewHeight.takeIf { it > 0 } ?: DEFAULT_HEIGHT
        )

        // The first required ratio; with no required ratio set, it falls back to
        // DEFAULT_ASPECT_RATIO.
        val requiredAspectRatio = this.requiredAspectRatiosInternal?.getOrNull(0)?.let { it.width / it.height } ?: DEFAULT_ASPECT_RATIO
        // Both sides are integers, so when the fixed width over the base height truncates to the
        // truncated ratio (600 / 100 = 6 against 6.0), all four insets stay 0.
        if (fixedFinderWidthInPx / baseFinderHeight != requiredAspectRatio.toInt()) {
            // Finder size scaled by the zoom level
            var finderHeightNet = (baseFinderHeight * zoomLevel).toInt()
            // E.g. base 300 at zoomLevel 1.5 gives height 450 and, at ratio 6.0, width 2700; both
            // truncate.
            var finderWidthNet = (finderHeightNet * requiredAspectRatio).toInt()

            val canIncreaseSize = previewWidth >= finderWidthNet

            // Fit the finder into the available width if it is too wide
            if (!canIncreaseSize) {
                // A finder wider than the preview takes all of paddingTargetWidth and its height
                // follows the ratio, e.g. 1000 / 6.0 rounds to 167.
                finderHeightNet = (paddingTargetWidth / requiredAspectRatio).roundToInt()
                finderWidthNet = paddingTargetWidth
            }

            // Half the leftover space on each axis; it is negative when the finder exceeds the
            // padded target.
            val yMargin = (paddingTargetHeight - finderHeightNet) / 2
            val xMargin = (paddingTargetWidth - finderWidthNet) / 2

            // Each side takes the larger of the safe-area inset and the preview margin, then adds
            // the finder inset and the finder centering margin.
            top = max(safeAreaInsets.top, yMarginWithoutSafe) + finderInsets.top + yMargin
            bottom = max(safeAreaInsets.bottom, yMarginWithoutSafe) + finderInsets.bottom + yMargin
            left = max(safeAreaInsets.left, xMarginWithoutSafe) + finderInsets.left + xMargin
            right = max(safeAreaInsets.right, xMarginWithoutSafe) + finderInsets.right + xMargin
        }

        val insets = Insets.of(left, top, right, bottom)

        onRecalculateDelegate.onRecalculate(insets)

        this.overlayLeftPadding = left
        this.overlayTopPadding = top
        this.overlayRightPadding = right
        this.overlayBottomPadding = bottom

        return insets
    }

    /**
     * Zoom level that scales the finder height.
     */
    var zoomLevel: Float = 1.0f

    companion object {
        /**
         * Used for whichever of the fixed finder height or the preview height is not positive.
         */
        const val DEFAULT_HEIGHT = 100
        /**
         * Width-to-height ratio used when no required aspect ratio is set.
         */
        const val DEFAULT_ASPECT_RATIO = 6.0
    }
}
