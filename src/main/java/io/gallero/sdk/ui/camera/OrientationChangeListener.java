/*
 * Keeps the target rotation of the CameraX capture and analysis use cases in step with device
 * orientation. Each sensor reading is snapped to an entry of the view's rotation table and
 * converted to a Surface rotation. That rotation is pushed to whichever use cases exist, but only
 * when the snapped degree differs from the last one applied.
 */
package io.gallero.sdk.ui.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.Surface;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;

public final class OrientationChangeListener extends OrientationEventListener {

    public final GalleroCameraXView cameraView;

    public OrientationChangeListener(final GalleroCameraXView cameraView, final Context context) {
        // The listener starts disabled and must be enabled by its owner.
        super(context, SensorManager.SENSOR_DELAY_FASTEST);

        this.cameraView = cameraView;

        super.disable();
    }

    /**
     * Stores the last snapped degree, not the Surface constant; the starting value of -1 ensures
     * the first valid reading is applied.
     */
    public int lastRotation = -1;

    @SuppressLint({"SwitchIntDef", "RestrictedApi"})
    @Override
    public final void onOrientationChanged(int orientation) {
        // Skips work with no bound camera, no usable sensor, or an unknown device orientation.
        if (this.cameraView.camera == null || !this.canDetectOrientation() || orientation == ORIENTATION_UNKNOWN) {
            return;
        }

        int degree = 0; // rotation degree

        // Takes the first table entry within 45 degrees of the reading; if none matches, degree
        // stays 0 and maps to ROTATION_0.
        for (int rotationDegree : GalleroCameraXView.ROTATION_DEGREES) {
            if (Math.abs(orientation - rotationDegree) < 45) {
                degree = rotationDegree;
                break;
            }
        }

        if (degree != this.lastRotation) {

            int rotation; // the Surface.ROTATION_* constant

            // Sensor degrees run clockwise while Surface rotations run the other way, so 90 and
            // 270 swap: a reading of 100 snaps to 90 (if listed) and yields ROTATION_270.
            switch (degree) {
                case 90:
                    rotation = Surface.ROTATION_270;
                    break;
                case 180:
                    rotation = Surface.ROTATION_180;
                    break;
                case 270:
                    rotation = Surface.ROTATION_90;
                    break;
                case 0:
                default:
                    rotation = Surface.ROTATION_0;
                    break;
            }

            cameraView.logger.d("GalleroCameraXView", "Rotation changed: " + rotation);

            final ImageCapture imageCapture = cameraView.imageCapture;
            if (imageCapture != null) {
                imageCapture.setTargetRotation(rotation);
            }

            final ImageAnalysis imageAnalysis = cameraView.imageAnalysis;
            if (imageAnalysis != null) {
                imageAnalysis.setTargetRotation(rotation);
            }

            // Recorded even if neither use case was set, so further readings at this degree do
            // nothing until the snapped degree changes.
            this.lastRotation = degree;
        }
    }
}
