/*
 * Computes the top-left offset that places a rectangle of a given size inside a parent space. A
 * bias of -1 aligns to the start or top edge, 0 centers, and 1 aligns to the end or bottom edge.
 * Horizontal bias is mirrored for right-to-left layouts, and the nested classes compute one axis
 * each.
 */
package io.gallero.sdk.ui.camera

import android.graphics.Point
import android.graphics.Rect
import android.view.View
import kotlin.math.roundToInt

data class BiasFinderAlignment(
        val horizontalBias: Float,
        val verticalBias: Float
) : FinderAlignment {

    override fun align(size: Rect, space: Rect, layoutDirection: Int): Point {
        // Example: space 1000 wide and size 200 give 400, so bias -1 yields 0 and bias 1 yields
        // 800.
        val centerHorizontally = (space.width() - size.width()) / 2f
        val horizontalBias = if (layoutDirection == View.LAYOUT_DIRECTION_LTR) horizontalBias else -1 * horizontalBias
        val centerVertically = (space.height() - size.height()) / 2f
        return Point(
                ((1 + horizontalBias) * centerHorizontally).roundToInt(),
                ((1 + verticalBias) * centerVertically).roundToInt()
        )
    }

    data class Horizontal(override val bias: Float) : FinderAlignment.Horizontal {
        override fun align(size: Rect, space: Rect, layoutDirection: Int): Int {
            val centerHorizontally = (space.width() - size.width()) / 2f
            val horizontalBias = if (layoutDirection == View.LAYOUT_DIRECTION_LTR) bias else -1 * bias
            return ((1 + horizontalBias) * centerHorizontally).roundToInt()
        }
    }

    data class Vertical(override val bias: Float) : FinderAlignment.Vertical {
        override fun align(size: Rect, space: Rect): Int {
            val centerVertically = (space.height() - size.height()) / 2f
            return ((1 + bias) * centerVertically).roundToInt()
        }
    }
}
