package io.gallero.sdk.camera

import androidx.core.graphics.Insets

/**
 * Receives the finder insets each time the finder math recalculates them.
 */
fun interface FinderMathRecalculateDelegate {
    fun onRecalculate(insets: Insets)
}
