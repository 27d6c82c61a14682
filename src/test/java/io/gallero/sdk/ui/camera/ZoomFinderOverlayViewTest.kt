package io.gallero.sdk.ui.camera

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ZoomFinderOverlayViewTest {

    /** A camera view beside the finder that follows its zoom. */
    class ZoomFollower(context: Context) : View(context), UiZoomDelegate {
        val levels = mutableListOf<Float>()
        override fun setUiZoomLevel(zoomLevel: Float) {
            levels += zoomLevel
        }
    }

    @Test
    fun zoomLevelResizesTheFinderAndReachesTheSiblingDelegate() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val follower = ZoomFollower(activity)
        val overlay = ZoomFinderOverlayView(activity, null)
        activity.setContentView(FrameLayout(activity).apply {
            addView(follower)
            addView(overlay, FrameLayout.LayoutParams(1080, 1920))
        })
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(100))
        fun paddings() = listOf(overlay.overlayLeftPadding, overlay.overlayTopPadding,
            overlay.overlayRightPadding, overlay.overlayBottomPadding)

        // 16 px default min padding; the finder is 100 px high at zoom 1, six times as wide
        assertEquals(listOf(240, 910, 240, 910), paddings())
        assertEquals(1f, follower.levels.last())

        overlay.zoomLevel = 1.5f
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(listOf(90, 885, 90, 885), paddings())
        assertEquals(1.5f, follower.levels.last())

        // clamped to 100: the finder no longer fits and is refitted to the padded width, 1048x175
        overlay.zoomLevel = 500f
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(100f, overlay.zoomLevel)
        assertEquals(listOf(16, 872, 16, 872), paddings())
        assertEquals(100f, follower.levels.last())

        overlay.zoomLevel = 0f
        assertEquals(1f, overlay.zoomLevel)
    }
}
