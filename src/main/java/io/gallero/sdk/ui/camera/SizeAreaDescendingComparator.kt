package io.gallero.sdk.ui.camera

import android.util.Size

/**
 * Orders sizes by pixel count, largest first (supported preview sizes).
 */
internal open class SizeAreaDescendingComparator :
    Comparator<Size> {
    override fun compare(a: Size, b: Size): Int = compareValues(b.width.toLong() * b.height, a.width.toLong() * a.height)
}

/**
 * Same order for the supported picture sizes.
 */
internal class PictureSizeAreaDescendingComparator :
    SizeAreaDescendingComparator()
