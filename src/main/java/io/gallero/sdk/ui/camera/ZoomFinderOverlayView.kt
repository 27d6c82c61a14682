/*
 * Finder overlay whose finder size follows a zoom level, which it shares with sibling views
 * implementing UiZoomDelegate. Setting zoomLevel clamps it, hands it to the ZoomFinderCoreMath,
 * and posts a recalculation; the math reports insets through onRecalculateDelegate, which on the
 * UI thread applies the paddings, pushes the level to each registered delegate and redraws.
 * Delegates are collected from the parent on attach and dropped on detach.
 */
package io.gallero.sdk.ui.camera

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import io.gallero.sdk.base.R
import io.gallero.sdk.camera.FinderMathRecalculateDelegate

class ZoomFinderOverlayView(
    context: Context,
    attr: AttributeSet?,
) : FinderOverlayView(context, attr) {

    private val cameraZoomDelegates = mutableSetOf<UiZoomDelegate>()

    /**
     * Zoom level of the finder, kept within 1..100. Changing it recalculates the finder size.
     */
    var zoomLevel: Float
        get() = finderMath.zoomLevel
        set(value) {
            // E.g. 0.5 becomes 1 and 250 becomes 100.
            val safeZoomLevel = value.coerceIn(1f, 100f)
            finderMath.zoomLevel = safeZoomLevel

            // The recalculation is posted, so it reads the measured size when the queued block
            // runs.
            post {
                calculateFinderViewSize()
            }
        }

    fun addCameraZoomDelegate(delegate: UiZoomDelegate) {
        cameraZoomDelegates.add(delegate)
        // A new delegate gets the current level at once instead of waiting for the next
        // recalculation; adding one twice keeps a single entry.
        delegate.setUiZoomLevel(this.zoomLevel)
    }
    fun removeCameraZoomDelegate(delegate: UiZoomDelegate) {
        cameraZoomDelegates.remove(delegate)
    }

    public override fun calculateFinderViewSize() {
        finderMath.calculateInsets(measuredWidth, measuredHeight)
    }

    // Applies the recalculated insets on the UI thread and passes the zoom level to the delegates.
    override val onRecalculateDelegate: FinderMathRecalculateDelegate =
        FinderMathRecalculateDelegate { calculatedInset ->
            post {
                overlayTopPadding = calculatedInset.top
                overlayBottomPadding = calculatedInset.bottom
                overlayLeftPadding = calculatedInset.left
                overlayRightPadding = calculatedInset.right

                // Read when the posted block runs, so delegates see the latest level set by then.
                val currentZoomLevel = zoomLevel
                for (delegate in cameraZoomDelegates) {
                    delegate.setUiZoomLevel(currentZoomLevel)
                }

                resizeContentViews()
                initPaintAndRect()
                invalidate()
            }
        }

    override val finderMath: ZoomFinderCoreMath =
        ZoomFinderCoreMath().apply {
            // Properties initialize in declaration order, so onRecalculateDelegate must stay
            // declared above finderMath or null would be passed here.
            this.onRecalculateDelegate = this@ZoomFinderOverlayView.onRecalculateDelegate
            val typedArray = context.theme.obtainStyledAttributes(
                attr,
                R.styleable.FinderOverlayView, 0, 0)
            initFinderMathFromXml(typedArray, this)
            typedArray.recycle()
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only direct children of the parent that implement UiZoomDelegate are registered.
        val parent = this.parent as ViewGroup
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (child is UiZoomDelegate) {
                addCameraZoomDelegate(child)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Delegates are collected again from the parent on the next attach.
        cameraZoomDelegates.clear()
    }

    var zoomModeEnabled = false
        set(value) {
            field = value
        }
}
