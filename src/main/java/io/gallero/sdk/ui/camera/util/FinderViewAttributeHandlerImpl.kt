/*
 * Resolves the finder view id for the camera view, reading an optional styled attribute once at
 * construction and falling back to the default finder overlay id when no attributes are given.
 */
package io.gallero.sdk.ui.camera.util

import android.content.Context
import android.util.AttributeSet
import android.view.View

import io.gallero.sdk.base.R

class FinderViewAttributeHandlerImpl(context: Context, attrs: AttributeSet?): FinderViewAttributeHandler {

    override var finderViewId: Int = View.NO_ID
        get() {
            // The unset value View.NO_ID reads back as the default finder overlay id.
            if (field != View.NO_ID) return field
            return R.id.finder_overlay
        }
        private set


    init {
        finderViewId = View.NO_ID

        if (attrs != null) {
            val att = context.obtainStyledAttributes(attrs, R.styleable.IGalleroCameraView, 0, 0)
            try {
                // A missing attribute yields the default overlay id directly.
                finderViewId = att.getResourceId(R.styleable.IGalleroCameraView_finder_view_id, R.id.finder_overlay)
            } finally {
                // Recycling in finally frees the typed array even if reading throws.
                att.recycle()
            }
        }
    }
}
