package io.gallero.sdk.ui.camera

import android.util.Size

/**
 * Orders sizes by pixel count, largest first (supported preview and picture sizes).
 */
internal class SizeAreaDescendingComparator :
    Comparator<Size> {
    override fun compare(a: Size, b: Size): Int = compareValues(b.width.toLong() * b.height, a.width.toLong() * a.height)
}
