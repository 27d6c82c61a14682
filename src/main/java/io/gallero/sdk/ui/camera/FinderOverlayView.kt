/*
 * Draws a dimmed overlay across the whole view with a transparent rounded finder window, a border
 * around that window and an optional auto-snap progress line along the border, then draws its
 * child placeholder views on top. Geometry comes from a FinderCoreMath instance: the public
 * setters push settings into it and post a recalculate, and it answers through
 * onRecalculateDelegate, which stores the reported insets as overlay paddings, sizes the
 * placeholders, rebuilds the paints and rectangles, and redraws. Auto-snapping callbacks drive two
 * chained animators on a 0–1000 progress scale, and their update listeners turn the current
 * progress into a dashed path effect.
 */
package io.gallero.sdk.ui.camera

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposePathEffect
import android.graphics.CornerPathEffect
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.annotation.Px
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import io.gallero.sdk.base.R
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.FinderMathRecalculateDelegate
import io.gallero.sdk.camera.IFinderCoreMath
import io.gallero.sdk.camera.IFinderView
import io.gallero.sdk.camera.autosnapping.IAutoSnappingController
import io.gallero.sdk.geometry.AspectRatio

open class FinderOverlayView(context: Context, attr: AttributeSet?) : FrameLayout(context, attr), IFinderView,
    IAutoSnappingController.AutoSnappingStateListener {

    private val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Configured in init with a transparent color and SRC_OUT, so drawing with it erases the
     * overlay inside the finder window instead of painting over it.
     */
    private val cutoutPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint()
    @JvmField
    var autoSnapProgress: Int = 0
    private val autoSnapProgressPaint = Paint()
    /**
     * Zero-radius corner effect composed with the dash effect in the animator listeners; it is
     * shared by both animators and never replaced.
     */
    private val cornerPathEffect = CornerPathEffect(0F)
    /**
     * finderRect and viewRect are nulled by onLayout and rebuilt by initPaintAndRect, so null
     * means the geometry must be recomputed from the current size.
     */
    private var finderRect: RectF? = null
    private var viewRect: RectF? = null
    /**
     * Rectangle outline with square corners, used only to measure the perimeter length for the
     * progress dash.
     */
    private var finderPath: Path? = null
    private var overlayColor: Int = -1
    private var strokeColor: Int = -1
    /**
     * Holds -1 only until init reads the attribute or the default dimension; the value is in px
     * before the scaleX correction applied in initPaintAndRect.
     */
    var strokeWidth: Float = -1f
    private var cornerRadius: Float = 0f
    /**
     * Short sweep, started by onAutoSnappingIn with the snapping delay as its duration, ends at
     * 900 of the 1000-point scale; the long sweep then covers 900 to 1000.
     */
    private val shortSweepAnimator: ValueAnimator = ValueAnimator.ofInt(900)
    private val longSweepAnimator: ValueAnimator = ValueAnimator.ofInt(900, 1000)

    /**
     * Distances in px from each view edge to the finder window, copied from the insets that
     * finderMath reports; they place finderRect, finderPath and the placeholders.
     */
    var overlayLeftPadding: Int = 0
    var overlayRightPadding: Int = 0
    var overlayTopPadding: Int = 0
    var overlayBottomPadding: Int = 0

    /**
     * Either set through the setters or looked up by id in onAttachedToWindow; a view set before
     * attach takes precedence over the id lookup.
     */
    var topPlaceholderView: View? = null
    var bottomPlaceholderView: View? = null
    var finderPlaceholderView: View? = null

    /**
     *  If set on *true* than the progress dashed lines of the auto-snapping
     * will be shown; otherwise - to be hidden.
     *
     * Setting it to *false* cancels the running progress animations.
     */
    var autoSnapProgressEnabled: Boolean = false
        set(value) {
            // The short animator is cancelled before the long one: cancelling an animator also
            // fires its end listener, which can start the long sweep, and the second cancel stops
            // that again.
            if (!value) {
                shortSweepAnimator.cancel()
                longSweepAnimator.cancel()
            }
            field = value
        }

    /**
     * Open so a subclass can supply its own math; such an override is still null while this
     * class's init block runs, which is why init casts it to a nullable type.
     */
    open val finderMath = FinderCoreMath()

    /**
     * Invoked by finderMath once it has computed the insets; the work is posted so paddings,
     * placeholder sizes, paints and the redraw all run together on the view's UI thread queue.
     */
    open val onRecalculateDelegate = FinderMathRecalculateDelegate { insets ->
        post {
            overlayTopPadding = insets.top
            overlayBottomPadding = insets.bottom
            overlayLeftPadding = insets.left
            overlayRightPadding  = insets.right
            resizeContentViews()
            initPaintAndRect()
            invalidate()
        }
    }

    fun attachPlaceholders(topPlaceHolder: View? = null, bottomPlaceHolder: View? = null, finderPlaceHolder: View? = null) {
        // The view is removed before it is added so that passing a view that is already a child
        // does not add it a second time.
        topPlaceHolder?.let {
            removeView(it)
            // Clears any layout transition so that adding and resizing the placeholders is not
            // animated.
            layoutTransition = null
            it.isClickable = false
            addView(it)
            // Height starts at 0; resizeContentViews sets the real height and margins once
            // finderMath has reported the insets.
            val layoutParams  = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            }

            it.layoutParams = layoutParams
            it.requestLayout()
        }
        bottomPlaceHolder?.let {
                removeView(it)
                layoutTransition = null
                it.isClickable = false
                addView(it)
                val layoutParams  = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0).apply {
                    gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                }

                it.layoutParams = layoutParams
                it.requestLayout()
            }
        finderPlaceHolder?.let {
                removeView(it)
                layoutTransition = null
                it.isClickable = false
                addView(it)
                val layoutParams  = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0).apply {
                    gravity = Gravity.NO_GRAVITY
                }

                it.layoutParams = layoutParams
                it.requestLayout()
            }
        // Posted so the math runs after the new children are attached; its result comes back
        // through onRecalculateDelegate, which sizes the placeholders.
        post { recalculate() }
    }

    /**
     * Stop if already running, or reset the potentially filled progress
     * lines of short/long animators.
     *
     * After this call the {@link #autoSnapProgressEnabled} property
     * remain unchanged.
     */
    fun resetAutoSnapProgress() {
        // All three steps run in one posted block, so the cancel, the progress reset and the
        // redraw happen together on the UI thread.
        post {
            shortSweepAnimator.cancel()
            longSweepAnimator.cancel()
            autoSnapProgress = 0
            invalidate()
        }
    }

    /**
     * Vertical alignment of finder view.
     */
    var verticalAlignment: FinderAlignment.Vertical
        get() {
            return finderMath.verticalAlignment
        }
        set(value) {
            finderMath.verticalAlignment = value
            // The alignment setters store the value in finderMath and defer the recalculate, so
            // several settings made together are measured against the view's current measured
            // size.
            post { recalculate() }
        }

    /**
     * Horizontal alignment of finder view.
     */
    var horizontalAlignment: FinderAlignment.Horizontal
        get() {
            return finderMath.horizontalAlignment
        }
        set(value) {
            finderMath.horizontalAlignment = value
            post { recalculate() }
        }

    /**
     * Fixed finder view width in px.
     */
    var fixedFinderWidthInPx: Int
        get() {
            return finderMath.fixedFinderWidthInPx
        }
        set(value) {
            // No recalculate is posted here; setFixedFinderWidth does post one after assigning
            // this property.
            finderMath.fixedFinderWidthInPx = value
        }
    /**
     * Fixed finder view height in px.
     */
    var fixedFinderHeightInPx: Int
        get() {
            return finderMath.fixedFinderHeightInPx
        }
        set(value) {
            finderMath.fixedFinderHeightInPx = value
        }

    /**
     * Target max finder view height.
     */
    open var targetMaxHeight: Int
        get() {
            return finderMath.targetMaxHeight
        }
        set(value) {
            finderMath.targetMaxHeight = value
            post { recalculate() }
        }
    /**
     * Target max finder view width.
     */
    open var targetMaxWidth: Int
        get() {
            return finderMath.targetMaxWidth
        }
        set(value) {
            finderMath.targetMaxWidth = value
            post { recalculate() }
        }

    /**
     * Constant white space at finder view sides.
     */
    var finderInsets: Insets
        get() {
            return finderMath.finderInsets
        }
        set(value) {
            finderMath.finderInsets = value
            post { recalculate() }
        }

    /**
     * Think about it as system insets before camera was shown.
     */
    var safeAreaInsets: Insets
        get() {
            return finderMath.safeAreaInsets
        }
        set(value) {
            finderMath.safeAreaInsets = value
            // Besides the math, these insets set the top and bottom placeholders' outer margins in
            // resizeContentViews.
            post { recalculate() }
        }
    /**
     * Sum of all *currently known* insets
     *
     */
    val sumInsets: Insets
        get() = finderMath.sumInsets

    /**
     * The possible alternative aspect ratios for the finder.
     *
     * Note: To set the alternative aspect ratios please use the {@link #setRequiredAspectRatios} function.
     */
    val requiredAspectRatios: List<AspectRatio>?
        get() {
            return finderMath.requiredAspectRatiosInternal
        }

    /**
     * Sets the possible alternative aspect ratios for the finder and recalculates the layout.
     */
    fun setRequiredAspectRatios(requiredAspectRatios: List<AspectRatio>) {
        finderMath.requiredAspectRatiosInternal = requiredAspectRatios
        post { recalculate() }
    }

    fun initFinderMathFromXml(typedArray: TypedArray, finderMath: FinderCoreMath) {
        finderMath.apply {
            // -1 marks an attribute missing from the XML; each value below then keeps the default
            // resource or the value finderMath already holds.
            var minPadding = typedArray.getDimensionPixelSize(R.styleable.FinderOverlayView_min_padding, -1)
            if (minPadding == -1) {
                minPadding = resources.getDimensionPixelSize(R.dimen.default_min_finder_padding)
            }
            // A single min_padding attribute sets the same inset on all four sides.
            finderInsets = Insets.of(minPadding, minPadding, minPadding, minPadding)
            fixedFinderWidthInPx =
                typedArray.getDimensionPixelSize(R.styleable.FinderOverlayView_fixed_width, -1).takeUnless { it == -1 }
                    ?: fixedFinderWidthInPx

            fixedFinderHeightInPx =
                typedArray.getDimensionPixelSize(R.styleable.FinderOverlayView_fixed_height, -1).takeUnless { it == -1 }
                    ?: fixedFinderHeightInPx

            targetMaxWidth =
                typedArray.getDimensionPixelSize(R.styleable.FinderOverlayView_max_width, -1)
                    .takeUnless { it == -1 }
                    ?: targetMaxWidth

            targetMaxHeight =
                typedArray.getDimensionPixelSize(R.styleable.FinderOverlayView_max_height, -1)
                    .takeUnless { it == -1 }
                    ?: targetMaxHeight

        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The delegate is wired before attachPlaceholders posts its recalculate, so the result of
        // that first calculation reaches this view.
        finderMath.onRecalculateDelegate = onRecalculateDelegate
        topPlaceholderView = topPlaceholderView ?: findViewById(io.gallero.sdk.base.R.id.finder_top_placeholder)
        bottomPlaceholderView = bottomPlaceholderView ?: findViewById(io.gallero.sdk.base.R.id.finder_bottom_placeholder)
        finderPlaceholderView = finderPlaceholderView ?: findViewById(io.gallero.sdk.base.R.id.finder_center_placeholder)
        attachPlaceholders(topPlaceholderView, bottomPlaceholderView, finderPlaceholderView)
    }

    fun setTopPlaceholder(view: View) {
        // The old placeholder is removed before the new one is stored, because attachPlaceholders
        // only sees the new view.
        topPlaceholderView?.let { removeView(it)  }
        topPlaceholderView = view
        attachPlaceholders(topPlaceholderView, null, null)
    }

    fun setBottomPlaceholder(view: View) {
        bottomPlaceholderView?.let { removeView(it) }
        bottomPlaceholderView = view
        attachPlaceholders(null, bottomPlaceholderView, null)
    }

    fun setFinderPlaceholder(view: View) {
        finderPlaceholderView?.let { removeView(it) }
        finderPlaceholderView = view
        attachPlaceholders(null, null, finderPlaceholderView)
    }

    fun initPaintAndRect() {
        strokePaint.apply {
            color = strokeColor
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            // Qualified with this@FinderOverlayView because inside apply a bare strokeWidth refers
            // to the Paint's own property; dividing by scaleX keeps the border at the same
            // on-screen width when the view is scaled.
            strokeWidth = (this@FinderOverlayView.strokeWidth / scaleX)
        }
        overlayPaint.apply {
            color = overlayColor
        }

        // The border is drawn centred on finderRect's edges, so shifting each edge inward by half
        // the stroke keeps the whole line inside the padding box: with stroke 4 and top padding
        // 100, top is 102 and the line covers 100 to 104.
        val stroke = strokeWidth / 2
        val left =  stroke + overlayLeftPadding
        val right = stroke + overlayRightPadding
        val top = stroke + overlayTopPadding
        val bottom =  stroke + overlayBottomPadding


        // Built from the laid-out width and height; before the first layout these are 0 and the
        // rectangle is degenerate, which is why onLayout clears it again.
        finderRect = RectF(left, top, width - right , height - bottom)
        finderPath = Path().apply {
            moveTo(left, top)
            lineTo(width - right, top)
            lineTo(width - right, height - bottom)
            lineTo(left, height - bottom)
            lineTo(left, top)
            close()
        }
        // Covers the whole view and is the bounds of the offscreen layer in dispatchDraw.
        viewRect = RectF(0f, 0f, width.toFloat(), height.toFloat())
    }

    override fun dispatchDraw(canvas: Canvas) {
        if (viewRect == null || finderRect == null) {
            // Rebuilds the geometry lazily on the first draw after onLayout cleared it, so a size
            // change is picked up without an explicit call.
            initPaintAndRect()
        }
        val finderRect = finderRect
        val viewRect = viewRect
        if (finderRect != null && viewRect != null) {
            // Drawing into an offscreen layer lets the SRC_OUT cutout erase only overlay pixels in
            // that layer; the content behind the view stays visible through the hole once the
            // layer is restored.
            canvas.saveLayer(viewRect, null)
            canvas.drawRect(viewRect, overlayPaint)

            // The corner radius is divided by scaleX, like the stroke width, so the on-screen
            // rounding stays constant under scaling.
            canvas.drawRoundRect(finderRect, cornerRadius / scaleX, cornerRadius / scaleX, cutoutPaint)
            canvas.drawRoundRect(finderRect, cornerRadius / scaleX, cornerRadius / scaleX, strokePaint)

            // Progress is drawn only while enabled and above 0; the dash path effect set by the
            // animators decides how much of the outline appears.
            if (autoSnapProgressEnabled && autoSnapProgress > 0) {
                canvas.drawRoundRect(finderRect, cornerRadius / scaleX, cornerRadius / scaleX, autoSnapProgressPaint)
            }
            canvas.restore()
        }
        // Children are drawn after the overlay, so the placeholder views sit above the dimmed area
        // and the finder window.
        super.dispatchDraw(canvas)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Clears the cached geometry on every layout pass; dispatchDraw rebuilds it from the new
        // width and height.
        viewRect = null
        finderRect = null
    }

    /**
     * Sets the overlay color and redraws the view.
     */

    fun setOverlayColor(overlayColor: Int) {
        this.overlayColor = overlayColor
        // Rebuilds paints and rectangles immediately rather than waiting for the next layout,
        // since the paints hold the color.
        initPaintAndRect()
        invalidate()
    }

    /**
     * Sets the same finder inset on all edges and recalculates the layout.
     */

    fun setFinderMinPadding(padding: Int) {
        // The finderInsets setter already posts a recalculate, so this call results in two posted
        // recalculations.
        finderInsets = Insets.of(padding, padding, padding, padding)
        post { recalculate() }
    }

    /**
     * Sets the stroke color and redraws the view.
     */

    fun setStrokeColor(strokeColor: Int) {
        this.strokeColor = strokeColor
        initPaintAndRect()
        invalidate()
    }

    /**
     * Sets the stroke width in px and redraws the view.
     */

    fun setStrokeWidth(strokeWidth: Int) {
        // Only the border stroke is updated here; the placeholder margins that also depend on
        // strokeWidth change at the next resizeContentViews.
        this.strokeWidth = strokeWidth.toFloat()
        initPaintAndRect()
        invalidate()
    }

    fun setCornerRadius(radius: Int) {
        this.cornerRadius = radius.toFloat()
        initPaintAndRect()
        invalidate()
    }

    /**
     * Sets the fixed finder view width and recalculates the layout.
     */

    fun setFixedFinderWidth(fixedFinderWidth: Int) {
        fixedFinderWidthInPx = fixedFinderWidth
        post { recalculate() }
    }

    /**
     * Sets the fixed finder view height and recalculates the layout.
     */

    fun setFixedFinderHeight(fixedFinderHeight: Int) {
        fixedFinderHeightInPx = fixedFinderHeight
        post { recalculate() }
    }

    /**
     * Set the color of the progress lines while auto-snapping.
     */

    fun setAutoSnappingProgressStrokeColor(@ColorInt strokeColor: Int) {
        // postInvalidate, unlike invalidate, may be called from a non-UI thread.
        autoSnapProgressPaint.color = strokeColor
        postInvalidate()
    }

    /**
     * Set the width of the progress lines while auto-snapping.
     */

    fun setAutoSnappingProgressStrokeWidth(@Px strokeWidth: Int) {
        autoSnapProgressPaint.strokeWidth = strokeWidth.toFloat()
        postInvalidate()
    }

    /**
     * Recalculates the finder view size.
     */

    fun recalculate() {
        calculateFinderViewSize()
    }

    /**
     * Lets the finder math calculate the insets for the measured size of this view.
     */

    open fun calculateFinderViewSize() {
        // Uses measuredWidth and measuredHeight, so a call before the first measure passes 0 by 0
        // to the math.
        finderMath.calculateInsets(measuredWidth, measuredHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A previous size of 0 marks the first sizing: the math is then given the camera
        // parameters with FILL_IN mode; later size changes only recalculate.
        if (oldh != 0 && oldw != 0) {
            recalculate()
        } else {
            // Skipped in the layout editor preview.
            if (!isInEditMode) {
                finderMath.setCameraParameters(w, h, CameraPreviewMode.FILL_IN)
            }
        }
    }
    /**
     * Performs some updates of finder view subviews sizes and positions in
     * accordance with the current overlay paddings.
     */

    open fun resizeContentViews() {
        // Posted so the layout params are changed outside the current layout or draw pass;
        // resetting them on each view requests a new layout.
        post {
            finderPlaceholderView?.let {
                val layoutParams = it.layoutParams as LayoutParams
                // The finder placeholder is inset by half the stroke plus the paddings, matching
                // finderRect, so it fills the inside of the border.
                val stroke = strokeWidth / 2

                layoutParams.apply {
                    topMargin = stroke.toInt() + overlayTopPadding
                    marginStart = stroke.toInt() + overlayLeftPadding
                    marginEnd = stroke.toInt() + overlayRightPadding
                    bottomMargin = stroke.toInt() + overlayBottomPadding
                    // With measuredHeight 2000, top padding 300, bottom padding 400 and stroke 4,
                    // the height is 2000 − 400 − 300 − 4 = 1296 and topMargin is 302.
                    height = measuredHeight - overlayBottomPadding - overlayTopPadding - strokeWidth.toInt()
                }
                it.layoutParams = layoutParams
            }
            topPlaceholderView?.let {
                val layoutParams = it.layoutParams as LayoutParams
                layoutParams.apply {
                    // The top placeholder spans from the safe area down to the finder: with top
                    // padding 300 and safe top 80, topMargin is 80 and height is 220.
                    topMargin = safeAreaInsets.top
                    height = overlayTopPadding - safeAreaInsets.top
                }
                it.layoutParams = layoutParams
            }
            bottomPlaceholderView?.let {
                val layoutParams = it.layoutParams as LayoutParams
                layoutParams.apply {
                    // Mirrors the top placeholder, measured up from the bottom edge.
                    bottomMargin = safeAreaInsets.bottom
                    height = overlayBottomPadding - safeAreaInsets.bottom
                }
                it.layoutParams = layoutParams
            }
        }

    }

    /**
     * Handles scaling of scan frame view.
     *
     * @param scaleX view x-axis scale value.
     */

    override fun setScaleX(scaleX: Float) {
        super.setScaleX(scaleX)
        // The stroke width stored in the paint depends on scaleX, so the paint and geometry are
        // rebuilt on each scale change.
        initPaintAndRect()
        invalidate()
    }

    /**
     * Handles scaling of scan frame.
     *
     * @param scaleY view y-axis scale value.
     */

    override fun setScaleY(scaleY: Float) {
        super.setScaleY(scaleY)
        initPaintAndRect()
        invalidate()
    }


    fun setFinderInset(
        left: Int? = null,
        top: Int? = null,
        right: Int? = null,
        bottom: Int? = null
    ) {
        // A null argument keeps the current inset on that side; the combined value goes through
        // the finderInsets setter, which posts a recalculate.
        val left = left ?: finderInsets.left
        val top = top ?: finderInsets.top
        val right = right ?: finderInsets.right
        val bottom = bottom ?: finderInsets.bottom
        finderInsets = Insets.of(
            left,
            top,
            right,
            bottom
        )
    }

    fun setSafeAreaInset(
        left: Int? = null,
        top: Int? = null,
        right: Int? = null,
        bottom: Int? = null
    ) {
        // Same merge as setFinderInset; the result goes through the safeAreaInsets setter, which
        // also posts a recalculate.
        val left = left ?: safeAreaInsets.left
        val top = top ?: safeAreaInsets.top
        val right = right ?: safeAreaInsets.right
        val bottom = bottom ?: safeAreaInsets.bottom
        safeAreaInsets = Insets.of(
            left,
            top,
            right,
            bottom
        )
    }

    init {
        val styles = context.theme.obtainStyledAttributes(attr, R.styleable.FinderOverlayView, 0, 0)
        // A subclass's finderMath is not set yet while this runs (null); the subclass reads the attributes into its own.
        (finderMath as FinderCoreMath?)?.let { initFinderMathFromXml(styles, it) }
        styles.recycle()

        // Default progress line style; the setAutoSnappingProgressStroke methods can replace the
        // color and the width.
        autoSnapProgressPaint.color = Color.GREEN
        autoSnapProgressPaint.style = Paint.Style.STROKE
        autoSnapProgressPaint.strokeWidth = resources.getDimension(R.dimen.polygon_autosnap_stroke_width)
        autoSnapProgressPaint.isAntiAlias = true
        autoSnapProgressPaint.strokeCap = Paint.Cap.SQUARE

        shortSweepAnimator.interpolator = AccelerateDecelerateInterpolator()
        // Each frame stores the progress and builds a dash of that fraction of the finder outline;
        // frames are ignored while the view is not visible or progress is disabled.
        shortSweepAnimator.addUpdateListener { animator ->
            if (visibility == VISIBLE && autoSnapProgressEnabled) {
                val progress = animator.animatedValue as Int
                autoSnapProgress = progress

                finderPath?.let { path ->
                    val length = PathMeasure(path, false).length
                    // Converts the 0–1000 progress to a fraction: at 450 the dash covers 45% of
                    // the outline length.
                    val finderProgress = (progress / 1000F)

                    // A progress of 0 would make a zero-length dash, so the previous path effect
                    // is kept and autoSnapProgress 0 stops the line from being drawn instead.
                    if (progress > 0) {
                        // A dash of the progress length followed by a gap of the whole path length.
                        val dashEffect = DashPathEffect(
                            floatArrayOf(
                                length * finderProgress, length
                            ), 0F
                        )

                        //Set Corner pathEffect
                        autoSnapProgressPaint.pathEffect = ComposePathEffect(dashEffect, cornerPathEffect)
                    }

                    // invalidate runs only when finderPath exists; before the first
                    // initPaintAndRect the progress is stored but nothing is redrawn.
                    invalidate()
                }
            }
        }

        shortSweepAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // Hands over to the long sweep unless it already runs or progress was disabled in
                // the meantime.
                if (!longSweepAnimator.isRunning && autoSnapProgressEnabled) {
                    longSweepAnimator.start()
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })

        longSweepAnimator.interpolator = DecelerateInterpolator()
        // The long sweep covers the last tenth of the scale over 3000 ms, with the same frame
        // handling as the short sweep.
        longSweepAnimator.duration = 3000
        longSweepAnimator.addUpdateListener { animator ->
            if (visibility == VISIBLE && autoSnapProgressEnabled) {
                val progress = animator.animatedValue as Int
                autoSnapProgress = progress

                finderPath?.let { path ->
                    val length = PathMeasure(path, false).length
                    val finderProgress = (progress / 1000F)

                    if (progress > 0) {
                        // A dash of the progress length followed by a gap of the whole path length.
                        val dashEffect = DashPathEffect(
                            floatArrayOf(
                                length * finderProgress, length
                            ), 0F
                        )

                        //Set Corner pathEffect
                        autoSnapProgressPaint.pathEffect = ComposePathEffect(dashEffect, cornerPathEffect)
                    }

                    invalidate()
                }
            }
        }

        longSweepAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // When the long sweep finishes, the progress is cleared and the line disappears at
                // the next draw.
                post { resetAutoSnapProgress() }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })

        foregroundGravity = Gravity.CENTER_VERTICAL

        val typedArray = context.theme.obtainStyledAttributes(attr, R.styleable.FinderOverlayView, 0, 0)
        try {
            overlayColor = typedArray.getColor(R.styleable.FinderOverlayView_overlay_color,
                ContextCompat.getColor(context, R.color.default_finder_overlay_color))
            strokeColor =
                typedArray.getColor(R.styleable.FinderOverlayView_overlay_stroke_color,
                    ContextCompat.getColor(context, R.color.default_finder_overlay_stroke_color))
            // -1 marks a missing attribute, in which case the default dimension resource is used;
            // cornerRadius below follows the same rule.
            strokeWidth =
                typedArray.getDimensionPixelSize(R.styleable.FinderOverlayView_stroke_width, -1)
                    .takeUnless { it == -1 }?.toFloat()
                    ?: resources.getDimensionPixelSize(R.dimen.default_finder_stroke_width).toFloat()
            cornerRadius = typedArray.getDimensionPixelSize(R.styleable.FinderOverlayView_sbsdk_corner_radius, -1)
                .takeUnless { it == -1 }?.toFloat()
                ?: resources.getDimensionPixelSize(R.dimen.default_finder_corner_radius).toFloat()
        } finally {
            typedArray.recycle()
        }
        // Transparent source with SRC_OUT: wherever the rounded finder rect is drawn, the layer's
        // pixels become fully transparent.
        cutoutPaint.color = Color.TRANSPARENT
        cutoutPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
    }

    override fun onAutoSnappingCanceled() {
        resetAutoSnapProgress()
    }

    override fun onAutoSnappingIn(ms: Long) {
        post {
            // A new snap countdown is ignored while either sweep is still running, so repeated
            // callbacks do not restart the progress.
            if (!shortSweepAnimator.isRunning && !longSweepAnimator.isRunning && autoSnapProgressEnabled) {
                // The short sweep lasts exactly the announced time, so the line reaches 900 of
                // 1000 when the snap is due; the long sweep then finishes the outline.
                shortSweepAnimator.duration = ms
                shortSweepAnimator.start()
            }
        }
    }

    override fun onAutoSnappingFinished() {
        resetAutoSnapProgress()
    }

    /**
     * Exposes the same finderMath instance that the setters change, so outside code shares state
     * with this view.
     */
    override fun getFinderCoreMath(): IFinderCoreMath {
        return finderMath
    }

    companion object
}
