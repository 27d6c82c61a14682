package io.gallero.sdk.ui.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.core.graphics.Insets
import io.gallero.sdk.base.R
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.geometry.AspectRatio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FinderOverlayViewTest {

    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /** In 10 ms steps: the looper runs one animation frame per step at most. */
    private fun advance(ms: Long) = repeat((ms / 10).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }

    private fun show(view: View, width: Int, height: Int) {
        activity.setContentView(FrameLayout(activity).apply { addView(view, FrameLayout.LayoutParams(width, height)) })
        advance(100)
    }

    private fun paddings(view: FinderOverlayView) =
        listOf(view.overlayLeftPadding, view.overlayTopPadding, view.overlayRightPadding, view.overlayBottomPadding)

    @Test
    fun fitInFinderIsPlacedOnItsPlaceholdersAndDrawnAsAHole() {
        val overlay = FinderOverlayView(activity, null)
        val top = View(activity).apply { id = R.id.finder_top_placeholder }
        val bottom = View(activity).apply { id = R.id.finder_bottom_placeholder }
        val finder = View(activity).apply { id = R.id.finder_center_placeholder }
        listOf(top, bottom, finder).forEach { overlay.addView(it) }
        overlay.setRequiredAspectRatios(listOf(AspectRatio(3.0, 4.0)))
        overlay.setFinderMinPadding(40)
        overlay.setSafeAreaInset(top = 300, bottom = 100)
        overlay.targetMaxHeight = 800
        overlay.verticalAlignment = FinderAlignment.top
        show(overlay, 1080, 1920)

        // as a camera view does once its preview runs: a 3:4 preview fitted into the 1080x1920 view
        overlay.finderCoreMath.setCameraParameters(1080, 1440, CameraPreviewMode.FIT_IN)
        advance(100)

        // frame 1080x1440 with 240 px bars; free space 1000x1300 (insets 40, safe top reaches 60 past the bar);
        // 3:4 capped at 800 high -> 600x800, at the top of the free space, centred across
        assertEquals(listOf(240, 340, 240, 780), paddings(overlay))
        // stroke 2 px: the finder placeholder sits 1 px inside the finder edge
        assertEquals(listOf(300, 40), listOf(top.top, top.height))
        assertEquals(listOf(1820, 680), listOf(bottom.bottom, bottom.height))
        assertEquals(Rect(241, 341, 839, 1139), Rect(finder.left, finder.top, finder.right, finder.bottom))

        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        overlay.draw(Canvas(bitmap))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(540, 740))
        assertEquals(0x99000000.toInt(), bitmap.getPixel(540, 320))
        assertEquals(0x99000000.toInt(), bitmap.getPixel(200, 740))
        assertEquals(0x99000000.toInt(), bitmap.getPixel(540, 1200))
    }

    @Test
    fun autoSnappingInRunsTheProgressSweepAndCancelResetsIt() {
        val overlay = FinderOverlayView(activity, null)
        overlay.autoSnapProgressEnabled = true
        show(overlay, 600, 800)

        // frames only at the clock's vsync times, so the sweep runs in the clock's time
        ShadowChoreographer.setPaused(true)
        overlay.onAutoSnappingIn(1000)
        advance(500)
        assertTrue("${overlay.autoSnapProgress}", overlay.autoSnapProgress in 1 until 900)
        advance(700)
        // the short sweep ended at 900 and the long one runs on to 1000
        assertTrue("${overlay.autoSnapProgress}", overlay.autoSnapProgress in 900..1000)
        FinderOverlayInvalidator(overlay).run()
        assertEquals(0, overlay.autoSnapProgress)
        advance(3500)
        assertEquals(0, overlay.autoSnapProgress)

        overlay.onAutoSnappingIn(1000)
        advance(300)
        assertTrue("${overlay.autoSnapProgress}", overlay.autoSnapProgress > 0)
        overlay.onAutoSnappingCanceled()
        advance(2000)
        assertEquals(0, overlay.autoSnapProgress)
    }

    @Test
    fun fillInFixedSizeIsAlignedAndARequiredRatioOverridesIt() {
        val math = FinderCoreMath().apply {
            fixedFinderWidthInPx = 600
            fixedFinderHeightInPx = 400
            horizontalAlignment = FinderAlignment.start
            finderInsets = Insets.of(20, 20, 20, 20)
            safeAreaInsets = Insets.of(50, 100, 0, 0)
            initialPreviewWidth = 1440
            initialPreviewHeight = 1080
        }
        // FILL_IN: the frame is the whole view; free space 990x1780
        assertEquals(Insets.of(70, 810, 410, 710), math.calculateInsets(1080, 1920))
        math.requiredAspectRatiosInternal = listOf(AspectRatio(3.0, 2.0))
        // 3:2 over the free width -> 990x660, centred vertically
        assertEquals(Insets.of(70, 680, 20, 580), math.calculateInsets(1080, 1920))
        assertEquals(listOf(70, 680, 20, 580),
            listOf(math.overlayLeftPadding, math.overlayTopPadding, math.overlayRightPadding, math.overlayBottomPadding))
    }

    @Test
    fun fitInWithoutRatioFillsTheFreeSpaceAndSafeInsetsInsideTheBarsCostNothing() {
        val math = FinderCoreMath().apply { safeAreaInsets = Insets.of(100, 0, 250, 0) }
        // set before the first layout, with nothing measured and so no free space yet
        math.setCameraParameters(720, 1920, CameraPreviewMode.FIT_IN)
        // frame 720x1920 with 180 px bars: the left 100 lies inside its bar, the right 250 reaches 70 past it
        assertEquals(Insets.of(180, 0, 250, 0), math.calculateInsets(1080, 1920))
    }

    @Test
    fun targetSizeKeepsTheRatioInsideTheBoundsAndTheMaxSize() {
        val math = FinderCoreMath()
        assertEquals(500 to 1000, math.calculateTargetSize(0.5, 800, 1000))
        assertEquals(400 to 800, math.calculateTargetSize(0.5, 400, 1000))
        assertEquals(800 to 400, math.calculateTargetSize(2.0, 1000, 400))
        math.targetMaxHeight = 300
        assertEquals(600 to 300, math.calculateTargetSize(2.0, 1000, 400))
        assertEquals(150 to 300, math.calculateTargetSize(0.5, 800, 1000))
        math.targetMaxHeight = -1
        math.targetMaxWidth = 300
        assertEquals(300 to 600, math.calculateTargetSize(0.5, 800, 1000))
        assertEquals(300 to 150, math.calculateTargetSize(2.0, 1000, 400))
    }

    @Test
    fun biasAlignmentPlacesTheRectAndMirrorsStartInRtl() {
        val size = Rect(0, 0, 200, 100)
        val space = Rect(0, 0, 1000, 500)
        assertEquals(android.graphics.Point(0, 400), FinderAlignment.bottomStart.align(size, space, View.LAYOUT_DIRECTION_LTR))
        assertEquals(android.graphics.Point(800, 200), FinderAlignment.centerStart.align(size, space, View.LAYOUT_DIRECTION_RTL))
        assertEquals(800, FinderAlignment.end.align(size, space, View.LAYOUT_DIRECTION_LTR))
        assertEquals(0, FinderAlignment.end.align(size, space, View.LAYOUT_DIRECTION_RTL))
        assertEquals(0, FinderAlignment.top.align(size, space))
    }
}
