package io.gallero.sdk.ui.camera

import android.annotation.SuppressLint
import android.graphics.Point
import android.graphics.PointF
import android.util.Size
import android.view.Display
import android.view.Surface
import androidx.camera.core.CameraInfo
import androidx.camera.core.DisplayOrientedMeteringPointFactory
import androidx.camera.core.MeteringPointFactory
import androidx.camera.view.PreviewView
import io.gallero.sdk.exceptions.camera.CameraConfigurationException

@SuppressLint("RestrictedApi")
internal class PreviewViewMeteringPointFactory(
    display: Display,
    cameraInfo: CameraInfo,
    resolution: Size?,
    scaleType: PreviewView.ScaleType,
    viewWidth: Int,
    viewHeight: Int
) :
    MeteringPointFactory() {
    private val enabled: Boolean
    private val scaledPreviewHeight: Float
    private val scaledPreviewWidth: Float
    private val viewWidth: Float
    private val viewHeight: Float
    private val pointFactory: DisplayOrientedMeteringPointFactory?
    private val scaleType: PreviewView.ScaleType

    /**
     * Creates a [MeteringPointFactory] to be used with PreviewView.
     */
    init {
        this.viewWidth = viewWidth.toFloat()
        this.viewHeight = viewHeight.toFloat()
        this.scaleType = scaleType
        // Without a resolution or a laid-out view no scale can be found, so the factory turns off
        // and convertPoint returns only out-of-range points.
        if (resolution == null || this.viewWidth <= 0 || this.viewHeight <= 0) {
            enabled = false
            scaledPreviewWidth = 0f
            scaledPreviewHeight = 0f
            pointFactory = null
        } else {
            enabled = true
            val displaySize = Point()
            display.getRealSize(displaySize)
            val rotation = display.rotation
            val isRotationInLandscapeMode =
                rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180
            val isDisplayInLandscapeSize = displaySize.x >= displaySize.y
            // The natural display orientation is deduced by comparing the rotation with the real
            // display shape; a mismatch with the rotation is taken to mean the camera resolution
            // must be swapped.
            val isSwapOfWidthHeightRequired = isRotationInLandscapeMode && !isDisplayInLandscapeSize
                    || !isRotationInLandscapeMode && isDisplayInLandscapeSize
            val isSwappedDisplay =
                display.rotation == Surface.ROTATION_90 || display.rotation == Surface.ROTATION_270
            val previewWidth: Int
            val previewHeight: Int
            if (isSwapOfWidthHeightRequired != isSwappedDisplay) {
                // The width and height are swapped on some devices where the camera does not align
                // with the device sensor. In such situations, we need to swap it again to get the
                // correct preview size.
                previewWidth = resolution.height
                previewHeight = resolution.width
            } else {
                previewWidth = resolution.width
                previewHeight = resolution.height
            }

            // Calculate the initial scale factor and scaled preview size.
            val initialScale: Float
            // Fill actions
            if (scaleType == PreviewView.ScaleType.FILL_CENTER ||
                scaleType == PreviewView.ScaleType.FILL_START ||
                scaleType == PreviewView.ScaleType.FILL_END
            ) {
                // FILL scales the preview until it covers the view, so one axis overflows and is
                // cropped; FIT scales until it fits, leaving bars.
                initialScale = Math.max(
                    this.viewWidth / previewWidth,
                    this.viewHeight / previewHeight
                )
            } else if (scaleType == PreviewView.ScaleType.FIT_CENTER ||
                scaleType == PreviewView.ScaleType.FIT_START ||
                scaleType == PreviewView.ScaleType.FIT_END
            ) {
                initialScale = Math.min(
                    this.viewWidth / previewWidth,
                    this.viewHeight / previewHeight
                )
            } else {
                // Any other scale type cannot be mapped onto a crop rectangle, so construction
                // fails instead of returning wrong points.
                throw CameraConfigurationException("Unknown scale type $scaleType")
            }
            // Use initial scale on the full-size preview size to get the scaled preview size.
            scaledPreviewWidth = previewWidth * initialScale
            scaledPreviewHeight = previewHeight * initialScale
            pointFactory = DisplayOrientedMeteringPointFactory(
                display, cameraInfo,
                scaledPreviewWidth, scaledPreviewHeight
            )
        }
    }

    /**
     * {@inheritDoc}
     *
     *
     * The input points are based on the full size preview, and the metering points returned
     * by `createPoint(float, float)` are based on the crop rectangle on the preview's
     * coordinates.
     */
    @SuppressLint("RestrictedApi")
    public override fun convertPoint(x: Float, y: Float): PointF {
        // Coordinates of 2 lie outside the normalized 0 to 1 range used by metering points.
        if (!enabled) {
            // If not enabled, return an invalid point which will be filtered out when creating
            // action.
            return PointF(2f, 2f)
        }
        // apply the crop rect offset for different scale type.
        var cropRectLeft = 0f
        var cropRectTop = 0f
        if (scaleType == PreviewView.ScaleType.FILL_START || scaleType == PreviewView.ScaleType.FIT_START) {
            // crop bottom/right, no cropping on top/left.
            cropRectLeft = 0f
            cropRectTop = 0f // no cropping on top/left.
        } else if (scaleType == PreviewView.ScaleType.FILL_CENTER ||
            scaleType == PreviewView.ScaleType.FIT_CENTER
        ) {
            // crop both sides of the preview or no cropping if scale type is FIT_CENTER
            cropRectLeft = (scaledPreviewWidth - viewWidth) / 2
            cropRectTop = (scaledPreviewHeight - viewHeight) / 2
        } else if (scaleType == PreviewView.ScaleType.FILL_END || scaleType == PreviewView.ScaleType.FIT_END) {
            // crop top/left, no cropping on bottom/right.
            cropRectLeft = scaledPreviewWidth - viewWidth
            cropRectTop = scaledPreviewHeight - viewHeight
        }
        val pointFromOrigin = PointF(x + cropRectLeft, y + cropRectTop)
        // The point is given relative to the scaled preview's origin, matching the size passed to
        // the display-oriented factory.
        val scaledPoint = pointFactory?.createPoint(pointFromOrigin.x, pointFromOrigin.y)
        return scaledPoint?.let { PointF(it.x, it.y) } ?: PointF(0f,0f)
    }
}
