/*
 * Turns accelerometer readings into significant-move events for one listener. Each reading's
 * magnitude is compared with the previous one, and the changes are summed with decay. The listener
 * is notified whenever that sum exceeds its moveThreshold.
 */
package io.gallero.sdk.camera.autosnapping

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

class SignificantMoveCatcher(context: Context) : SensorEventListener {
    private val sensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Null on devices without an accelerometer; registering then stores the listener but no events
     * ever arrive.
     */
    private val accelerometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private var filteredDelta: Float = 0f
    /**
     * Both start at standard gravity, so a first reading from a device at rest gives a delta near
     * zero.
     */
    private var currentAcceleration: Float = SensorManager.GRAVITY_EARTH
    private var previousAcceleration: Float = SensorManager.GRAVITY_EARTH
    private var listener: SignificantMoveListener? = null
    fun registerSignificantMoveListener(listener: SignificantMoveListener?) {
        if (listener != null && this.listener != listener) {
            this.listener = listener
            if (accelerometer != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
            }
        }
    }

    fun unregisterSignificantMoveListener(listener: SignificantMoveListener?) {
        this.listener = null
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            val (x, y, z) = event.values.clone()
            previousAcceleration = currentAcceleration
            currentAcceleration = sqrt((x * x + y * y + z * z).toDouble()).toFloat()
            val delta = currentAcceleration - previousAcceleration
            // Low-pass filtered change of the acceleration magnitude
            filteredDelta = filteredDelta * 0.9f + delta
            // Returns without notifying when no listener is set. Example: with threshold 0.6,
            // deltas of 0.4 then 0.3 give 0.4 and then 0.66, which fires.
            if (filteredDelta > listener?.moveThreshold ?: return) {
                listener?.onSignificantMove()
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
