package io.gallero.sdk.ui.camera

import androidx.core.graphics.Insets
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.FinderMathRecalculateDelegate
import io.gallero.sdk.camera.IFinderCoreMath
import io.gallero.sdk.geometry.AspectRatio
import kotlin.math.max
import kotlin.math.roundToInt

open class FinderCoreMath : IFinderCoreMath {

    var onRecalculateDelegate: FinderMathRecalculateDelegate = object : FinderMathRecalculateDelegate {
        override fun onRecalculate(insets: Insets) {
            // No-op by default
        }
    }

    var fixedFinderWidthInPx: Int = -1

    var fixedFinderHeightInPx: Int = -1

    var initialPreviewWidth: Int = 0

    var initialPreviewHeight: Int = 0

    var requiredAspectRatiosInternal: List<AspectRatio>? = null

    var verticalAlignment: FinderAlignment.Vertical = FinderAlignment.centerVertically

    var horizontalAlignment: FinderAlignment.Horizontal = FinderAlignment.centerHorizontally

    var initialPreviewMode = CameraPreviewMode.FILL_IN

    open var targetMaxHeight: Int = -1

    open var targetMaxWidth: Int = -1

    var finderInsets: Insets = Insets.of(0, 0, 0, 0)

    var safeAreaInsets: Insets = Insets.of(0, 0, 0, 0)

    override var measuredWidth: Int = 0

    override var measuredHeight: Int = 0

    /**
     * Additional padding that offsets / crops the overlay so that the finder elements
     * are drawn over the visible part of the camera preview.
     */
    override var overlayLeftPadding: Int = 0

    override var overlayTopPadding: Int = 0

    override var overlayRightPadding: Int = 0

    override var overlayBottomPadding: Int = 0

    open fun calculateInsets(measuredWidth: Int, measuredHeight: Int): Insets {
        this.measuredWidth = measuredWidth
        this.measuredHeight = measuredHeight

        // In FIT_IN mode the frame is smaller than the view, and the margins below are the
        // letterbox bars on each side; e.g. view 1080x2000 with frame 1080x1440 gives a vertical
        // margin of 280 on top and bottom.
        val (frameWidth, frameHeight) = calculatePreviewFrameSize(measuredWidth, measuredHeight)
        val verticalMargin = (measuredHeight - frameHeight) / 2
        val horizontalMargin = (measuredWidth - frameWidth) / 2

        // Only the part of each safe-area inset that reaches past the letterbox bar is taken from
        // the frame, so a bar that already covers a notch costs no finder space.
        val (calculatedAdditionalFinderHorizontalPadding, calculatedAdditionalFinderVerticalPadding) =
            calculateTotalPaddingsFromPreviewEdges(horizontalMargin, verticalMargin)

        var freeSpaceVertical = frameHeight - calculatedAdditionalFinderVerticalPadding
        var freeSpaceHorizontal = frameWidth - calculatedAdditionalFinderHorizontalPadding

        val newTopPadding: Int
        val newBottomPadding: Int
        val newLeftPadding: Int
        val newRightPadding: Int
        val insets: Insets

        // When both fixedFinderWidthInPx \ fixedFinderHeightInPx are set and no aspect ratio is required,
        // the fixed finder size is used directly.
        // Otherwise the finder size is derived from an aspect ratio
        if (fixedFinderWidthInPx > 0 &&
            fixedFinderHeightInPx > 0
            && requiredAspectRatiosInternal.isNullOrEmpty()
        ) {
            newTopPadding = finderInsets.top +
                    getTopFinderPositionalPadding(freeSpaceVertical, fixedFinderHeightInPx) +
                    max(safeAreaInsets.top, verticalMargin)

            newBottomPadding = finderInsets.bottom +
                    getBottomFinderPositionalPadding(freeSpaceVertical, fixedFinderHeightInPx) +
                    max(safeAreaInsets.bottom, verticalMargin)

            newLeftPadding = finderInsets.left +
                    getLeftFinderPositionalPadding(freeSpaceHorizontal, fixedFinderWidthInPx) +
                    max(safeAreaInsets.left,horizontalMargin)

            newRightPadding = finderInsets.right +
                    getRightFinderPositionalPadding(freeSpaceHorizontal, fixedFinderWidthInPx) +
                    max(safeAreaInsets.right,horizontalMargin)

            insets = Insets.of(
                newLeftPadding,
                newTopPadding,
                newRightPadding,
                newBottomPadding,
            )
        } else {
            // The first required aspect ratio is used; without one the ratio of the free space is taken
            val firmFinderRatio = if (requiredAspectRatiosInternal.isNullOrEmpty()) {
                // Freeing the ratio makes the finder fill all of the free space. Before the first
                // layout the free height is zero, and the infinite or NaN ratio is taken as square.
                (freeSpaceHorizontal.toDouble() / freeSpaceVertical).takeIf { it.isFinite() } ?: 1.0
            } else {
                (requiredAspectRatiosInternal?.get(0)!!.width
                        / requiredAspectRatiosInternal?.get(0)!!.height)
            }
            val (currentFinderWidth, currentFinderHeight) = calculateTargetSize(
                firmFinderRatio, freeSpaceHorizontal,
                freeSpaceVertical
            )
            newTopPadding = finderInsets.top +
                    getTopFinderPositionalPadding(freeSpaceVertical, currentFinderHeight) +
                    max(safeAreaInsets.top, verticalMargin)

            newBottomPadding = finderInsets.bottom +
                    getBottomFinderPositionalPadding(freeSpaceVertical, currentFinderHeight) +
                    max(safeAreaInsets.bottom, verticalMargin)

            newLeftPadding = finderInsets.left +
                    getLeftFinderPositionalPadding(freeSpaceHorizontal, currentFinderWidth) +
                    max(safeAreaInsets.left, horizontalMargin)

            newRightPadding = finderInsets.right +
                    getRightFinderPositionalPadding(freeSpaceHorizontal, currentFinderWidth) +
                    max(safeAreaInsets.right, horizontalMargin)

            insets = Insets.of(
                newLeftPadding,
                newTopPadding,
                newRightPadding,
                newBottomPadding,
            )
        }

        // The delegate sees the new insets before the overlay paddings are updated, so during the
        // callback those paddings still hold the previous values.
        onRecalculateDelegate.onRecalculate(insets)
        overlayLeftPadding = newLeftPadding
        overlayTopPadding = newTopPadding
        overlayRightPadding = newRightPadding
        overlayBottomPadding = newBottomPadding

        return insets
    }

    /**
     * Calculates finder top position padding with applied bias. This will adjust
     * finder vertical position according to [verticalAlignment].
     * @param freeSpaceVertical the height of the un-occupied space left out from surface preview,
     * frame, notches and everything else (basically where the padding distance for the finder itself is)
     * @return [appliedPadding]
     * @see [getBottomFinderPositionalPadding]
     * @see [getRightFinderPositionalPadding]
     * @see [getLeftFinderPositionalPadding]
     */
    fun getTopFinderPositionalPadding(freeSpaceVertical: Int,
                                      targetHeight: Int): Int {

        // Integer division drops an odd pixel, and the bias is truncated toward zero, so top plus
        // bottom can fall one or two pixels short of the free space. With free 1000, target 600
        // and bias -1 this gives 0 here and 400 at the bottom, putting the finder at the top edge.
        val calculatedPadding = (freeSpaceVertical - targetHeight) / 2
        val biasedPadding = verticalAlignment.bias * calculatedPadding
        val appliedPadding = calculatedPadding + biasedPadding.toInt()
        return appliedPadding
    }

    /**
     * Calculates finder bottom position padding with applied bias. This will adjust
     * finder vertical position according to [verticalAlignment].
     * @param freeSpaceVertical the height of the un-occupied space left out from surface preview,
     * frame, notches and everything else (basically where the padding distance for the finder itself is)
     * @return [appliedPadding]
     * @see [getTopFinderPositionalPadding]
     * @see [getRightFinderPositionalPadding]
     * @see [getLeftFinderPositionalPadding]
     */
    fun getBottomFinderPositionalPadding(freeSpaceVertical: Int,
                                         targetHeight: Int): Int {

        // Mirrors the top padding with the bias subtracted, so the pair keeps summing to about the
        // free space whatever the bias; a bias of 0 centres the finder.
        val calculatedPadding = (freeSpaceVertical - targetHeight) / 2
        val biasedPadding = verticalAlignment.bias * calculatedPadding
        val appliedPadding = calculatedPadding - biasedPadding.toInt()
        return appliedPadding
    }

    /**
     * Calculates finder left position padding with applied bias. This will adjust
     * finder horizontal position according to [horizontalAlignment].
     * @param freeSpaceHorizontal the width of the un-occupied space left out from surface preview,
     * frame, notches and everything else (basically where the padding distance for the finder itself is)
     * @return [appliedPadding]
     * @see [getTopFinderPositionalPadding]
     * @see [getBottomFinderPositionalPadding]
     * @see [getRightFinderPositionalPadding]
     */
    fun getLeftFinderPositionalPadding(freeSpaceHorizontal: Int,
                                       targetWidth: Int): Int {

        // Same as the top padding on the horizontal axis; a negative result occurs when the target
        // is wider than the free space.
        val calculatedPadding = (freeSpaceHorizontal - targetWidth) / 2
        val biasedPadding = horizontalAlignment.bias * calculatedPadding
        val appliedPadding = calculatedPadding + biasedPadding.toInt()
        return appliedPadding
    }

    /**
     * Calculates finder right position padding with applied bias. This will adjust
     * finder horizontal position according to [horizontalAlignment].
     * @param freeSpaceHorizontal the width of the un-occupied space left out from surface preview,
     * frame, notches and everything else (basically where the padding distance for the finder itself is)
     * @return [appliedPadding]
     * @see [getTopFinderPositionalPadding]
     * @see [getBottomFinderPositionalPadding]
     * @see [getLeftFinderPositionalPadding]
     */
    fun getRightFinderPositionalPadding(freeSpaceHorizontal: Int,
                                        targetWidth: Int): Int {

        // Mirrors the left padding with the bias subtracted, so left plus right stays near the
        // free width.
        val calculatedPadding = (freeSpaceHorizontal - targetWidth) / 2
        val biasedPadding = horizontalAlignment.bias * calculatedPadding
        val appliedPadding = calculatedPadding - biasedPadding.toInt()
        return appliedPadding
    }

    /**
     * Calculates total padding accumulated from [finderInsets] & [safeAreaInsets] using preview edge paddings
     * See [overlayLeftPadding], [overlayTopPadding], [overlayRightPadding], [overlayBottomPadding]
     * @param previewHorizontalPadding distance between right and left preview edges and view ends
     * @param previewVerticalPadding distance between top and bottom preview edges and view ends
     * @return total horizontal and vertical padding
     * @see [calculatePreviewFrameSize]
     */
    fun calculateTotalPaddingsFromPreviewEdges(
        previewHorizontalPadding: Int,
        previewVerticalPadding: Int
    ): Pair<Int, Int> {
        val totalInsetHorizontal = finderInsets.left + finderInsets.right
        val totalInsetVertical = finderInsets.top + finderInsets.bottom

        val totalPaddingHorizontal = totalInsetHorizontal +
                max(safeAreaInsets.left - previewHorizontalPadding, 0) +
                max(safeAreaInsets.right - previewHorizontalPadding, 0)

        val totalPaddingVertical = totalInsetVertical +
                max(safeAreaInsets.top - previewVerticalPadding, 0) +
                max(safeAreaInsets.bottom - previewVerticalPadding, 0)

        return Pair(totalPaddingHorizontal, totalPaddingVertical)
    }

    /**
     * Fits a box of the given ratio inside the bounds, then caps it by targetMaxWidth or
     * targetMaxHeight; values of zero or less in those limits mean no limit.
     */
    fun calculateTargetSize(targetAspectRatio: Double,
                            finderWidth: Int,
                            finderHeight: Int): Pair<Int, Int> {

        val fittedWidth: Int
        val fittedHeight: Int

        // A ratio below 1 starts from the height, otherwise from the width, so the larger side is
        // chosen first and the other is derived. E.g. ratio 0.5 with bounds 800x1000 gives
        // 500x1000.
        if (targetAspectRatio < 1) { // portrait
            val targetHeight = if (targetMaxHeight > 0) minOf(finderHeight, targetMaxHeight) else finderHeight
            val targetWidth = (targetHeight * targetAspectRatio).roundToInt()
            if (targetWidth > finderWidth) { // correction: we have violated the width bound
                fittedWidth = finderWidth
                fittedHeight = (fittedWidth / targetAspectRatio).roundToInt()
            } else {
                fittedWidth = targetWidth
                fittedHeight = targetHeight
            }

            // This cap may give a height above finderHeight only if targetMaxWidth exceeds the
            // bound-derived width, which the condition rules out, so the result still fits.
            if (fittedWidth > targetMaxWidth && targetMaxWidth > 0) {
                // Correction: the given targetMaxWidth limit has been exceeded.
                // So we assume it has higher priority than targetMaxHeight.
                return Pair(
                    targetMaxWidth,
                    (targetMaxWidth / targetAspectRatio).roundToInt(),
                )
            }
            return Pair(fittedWidth, fittedHeight)
        } else { // landscape
            val targetWidth = if (targetMaxWidth > 0) minOf(finderWidth, targetMaxWidth) else finderWidth
            // E.g. ratio 2.0 with bounds 1000x400: the width 1000 gives height 500, which breaks
            // the bound, so the result becomes 800x400.
            val targetHeight = (targetWidth / targetAspectRatio).roundToInt()
            if (targetHeight > finderHeight) { // correction: we have violated the height bound
                fittedHeight = finderHeight
                fittedWidth = (fittedHeight * targetAspectRatio).roundToInt()
            } else {
                fittedWidth = targetWidth
                fittedHeight = targetHeight
            }

            if (fittedHeight > targetMaxHeight && targetMaxHeight > 0) {
                // Correction: the given targetMaxHeight limit has been exceeded.
                // So we assume it has higher priority than targetMaxWidth
                return Pair(
                    (targetMaxHeight * targetAspectRatio).roundToInt(),
                    targetMaxHeight,
                )
            }
            return Pair(fittedWidth, fittedHeight)
        }
    }

    /**
     * Calculates the height and width of camera cropping frame
     * @param measuredWidth the measured width of the view
     * @param measuredHeight the measured height of the view
     * @return [previewWidth] [previewHeight]
     */
    fun calculatePreviewFrameSize(measuredWidth: Int, measuredHeight: Int): Pair<Int, Int> {
        var previewWidth = measuredWidth
        var previewHeight = measuredHeight
        // Only FIT_IN shrinks the frame to keep the camera ratio; other modes use the full view.
        // With no preview size known yet, the view ratio is used and the frame equals the view.
        if (initialPreviewMode == CameraPreviewMode.FIT_IN) {
            val previewRatio = if (initialPreviewWidth != 0 && initialPreviewHeight != 0) {
                initialPreviewWidth.toDouble() / initialPreviewHeight.toDouble()
            } else {
                measuredWidth.toDouble() / measuredHeight.toDouble()
            }
            val viewRatio = measuredWidth.toDouble() / measuredHeight.toDouble()
            // A wider view loses width and a taller view loses height; e.g. view 1080x2000 with
            // preview 3:4 gives a frame of 1080x1440.
            if (viewRatio >= previewRatio) previewWidth = (previewHeight * previewRatio).toInt()
            if (viewRatio < previewRatio) previewHeight = (previewWidth / previewRatio).toInt()
        }
        return Pair(previewWidth, previewHeight)
    }

    override fun setCameraParameters(
        previewWidth: Int,
        previewHeight: Int,
        cameraPreviewMode: CameraPreviewMode
    ) {
        initialPreviewWidth = previewWidth
        initialPreviewHeight = previewHeight
        initialPreviewMode = cameraPreviewMode
        // Recalculation reuses the last measured size, so before the first layout it runs with
        // zero sizes.
        recalculate()
    }

    override fun recalculate() {
        // Uses the stored size from the last calculateInsets call, so it can be called whenever
        // insets or alignment change.
        calculateInsets(measuredWidth, measuredHeight)
    }

    val sumInsets: Insets
        get() {
            return Insets.of(
                finderInsets.left + safeAreaInsets.left,
                finderInsets.top + safeAreaInsets.top,
                finderInsets.right + safeAreaInsets.right,
                finderInsets.bottom + safeAreaInsets.bottom,
            )
        }
}
