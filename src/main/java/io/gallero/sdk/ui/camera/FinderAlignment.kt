package io.gallero.sdk.ui.camera

import android.graphics.Point
import android.graphics.Rect

/**
 * Interface that describes the alignment of the rectangle relative to the parent area.
 * Possible alignments are visible in the companion object of this interface.
 */
interface FinderAlignment {
    /**
     * Biases range from -1 to 1: -1 is start or top, 0 is center, 1 is end or bottom. Values
     * outside that range place the rectangle partly outside the space.
     */
    companion object {
        val topStart: FinderAlignment = BiasFinderAlignment(-1f, -1f)
        val topCenter: FinderAlignment = BiasFinderAlignment(0f, -1f)
        val topEnd: FinderAlignment = BiasFinderAlignment(1f, -1f)
        val centerStart: FinderAlignment = BiasFinderAlignment(-1f, 0f)
        val center: FinderAlignment = BiasFinderAlignment(0f, 0f)
        val centerEnd: FinderAlignment = BiasFinderAlignment(1f, 0f)
        val bottomStart: FinderAlignment = BiasFinderAlignment(-1f, 1f)
        val bottomCenter: FinderAlignment = BiasFinderAlignment(0f, 1f)
        val bottomEnd: FinderAlignment = BiasFinderAlignment(1f, 1f)
        val top: FinderAlignment.Vertical = BiasFinderAlignment.Vertical(-1f)
        val centerVertically: FinderAlignment.Vertical = BiasFinderAlignment.Vertical(0f)
        val bottom: FinderAlignment.Vertical = BiasFinderAlignment.Vertical(1f)
        val start: FinderAlignment.Horizontal = BiasFinderAlignment.Horizontal(-1f)
        val centerHorizontally: FinderAlignment.Horizontal = BiasFinderAlignment.Horizontal(0f)
        val end: FinderAlignment.Horizontal = BiasFinderAlignment.Horizontal(1f)
    }

    /**
     * Returns the top-left offset of size inside space, relative to the space origin rather than
     * absolute coordinates.
     */
    fun align(size: Rect, space: Rect, layoutDirection: Int): Point
    /**
     * Interface that describes the horizontal alignment of the rectangle relative to the parent area.
     * Possible alignments are visible in the companion object of FinderAlignment.
     */
    interface Horizontal {
        /**
         * layoutDirection is a View layout direction; anything other than LTR mirrors the bias.
         */
        fun align(size: Rect, space: Rect, layoutDirection: Int): Int
        val bias: Float
    }

    /**
     * Interface that describes the vertical alignment of the rectangle relative to the parent area.
     * Possible alignments are visible in the companion object of FinderAlignment.
     */
    interface Vertical {
        /**
         * Vertical placement does not depend on layout direction.
         */
        fun align(size: Rect, space: Rect): Int
        val bias: Float
    }
}
