package io.gallero.sdk.camera

import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameHandlerTest {

    @Test
    fun polygonInTheFinderCropMapsOntoTheFrameTurnedBy90() {
        // A 1000x800 frame at 90 degrees is 800 wide and 1000 high; the finder crop is 400x500 at (100, 200)
        val points = FrameHandler.mapPolygonToPointsArray(
            listOf(PointF(0f, 0f), PointF(0.5f, 0.5f), PointF(1f, 1f)), 1000, 800, 90, RectF(100f, 200f, 500f, 700f)
        )
        assertEquals(listOf(0.125f, 0.2f, 0.375f, 0.45f, 0.625f, 0.7f).toString(),
            points.flatMap { listOf(it.x, it.y) }.map { Math.round(it * 1000) / 1000f }.toString())
        // the integer overload: pixels of the finder crop move by the finder's left and top
        assertEquals(listOf(Point(104, 203), Point(500, 700)),
            FrameHandler.mapPolygonToPointsArray(listOf(Point(4, 3), Point(400, 500)), 1000, 800, 90, Rect(100, 200, 500, 700)))
    }
}
