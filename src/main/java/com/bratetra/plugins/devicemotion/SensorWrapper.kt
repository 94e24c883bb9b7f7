/*
 * Registers itself with SensorManager for the sensor behind each event name and turns readings
 * into JSObjects. Acceleration readings carry x, y and z values with a timestamp, and
 * rotation-vector readings become a compass heading in degrees. Each sensor type keeps one
 * callback in listeners, and that map decides which readings are forwarded, so starting, stopping
 * and event delivery all run through it.
 */
package com.bratetra.plugins.devicemotion

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import com.getcapacitor.JSObject

class SensorWrapper(context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Keyed by sensor type and holding at most one callback per type. An entry exists only while
     * that sensor is registered.
     */
    private val listeners = mutableMapOf<Int, SensorListener>()

    fun interface SensorListener {
        fun onData(data: JSObject)
    }

    fun startListening(eventName: String, listener: SensorListener): Boolean {
        val sensorType = SENSOR_TYPES[eventName] ?: return false
        // A repeat start for a sensor that is already running returns true but keeps the earlier
        // callback, so the new listener is ignored.
        if (listeners.containsKey(sensorType)) {
            return true
        }

        val sensor = sensorManager.getDefaultSensor(sensorType)
        // On a device without this sensor, the method returns false and stores nothing.
        val success = if (sensor != null) {
            sensorManager.registerListener(
                this, sensor,
                SensorManager.SENSOR_DELAY_UI
            )

        } else {
            false
        }

        if (success) {
            listeners[sensorType] = listener
        }

        return success
    }

    fun stopAll() {
        listeners.clear()
        // This unregisters the wrapper from every sensor at once.
        sensorManager.unregisterListener(this)
    }

    fun stopListening(eventName: String) {
        val sensorType = SENSOR_TYPES[eventName] ?: return
        // Unknown event names and events that are not being listened to are ignored.
        if (listeners.remove(sensorType) == null) {
            return
        } else {
            sensorManager.unregisterListener(
                this,
                sensorManager.getDefaultSensor(sensorType)
            )
        }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return
        // Readings with UNRELIABLE or LOW accuracy are dropped.
        if (event.accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
            Log.d("SensorWrapper", "bad accuracy")
            return
        }

        // Readings that arrive after stopListening find no callback and are discarded.
        val listener = listeners[event.sensor.type] ?: return

        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                val data = AccelerationData(event.values[0], event.values[1], event.values[2])
                lastAcceleration = data
                listener.onData(data.toJsObject().apply {
                    put("timestamp", System.currentTimeMillis())
                })
            }

            Sensor.TYPE_ROTATION_VECTOR -> {
                val rotationMatrix = FloatArray(16)
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)

                val remappedRotationMatrix = FloatArray(16)
                // The X and Z axes are remapped before getOrientation, so the heading is measured
                // in that remapped frame.
                SensorManager.remapCoordinateSystem(
                    rotationMatrix,
                    SensorManager.AXIS_X, SensorManager.AXIS_Z,
                    remappedRotationMatrix
                )

                val angles = FloatArray(3)
                SensorManager.getOrientation(remappedRotationMatrix, angles)
                // getOrientation gives radians in -π..π, and this loop shifts the degrees into
                // 0..360. For example, -1.5708 rad becomes -90°, and then 270°.
                for (i in 0 until 3) {
                    angles[i] = Math.toDegrees(angles[i].toDouble()).toFloat()
                    if (angles[i] < 0) {
                        angles[i] += 360f
                    }
                }

                listener.onData(JSObject().apply {
                    // Only the azimuth is sent. Pitch and roll are computed but dropped.
                    put("magneticHeading", angles[0])
                    put("timestamp", System.currentTimeMillis())
                })
            }

            else -> {}
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    companion object {
        /**
         * These are the only event names that startListening and stopListening accept. Any other
         * name returns false or is ignored.
         */
        private val SENSOR_TYPES = mapOf(
            "Acceleration" to Sensor.TYPE_ACCELEROMETER,
            "Heading" to Sensor.TYPE_ROTATION_VECTOR,
        )
    }

    private var lastAcceleration: AccelerationData? = null
}
