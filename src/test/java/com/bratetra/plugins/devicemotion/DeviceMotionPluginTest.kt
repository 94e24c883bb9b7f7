/*
 * Drives the DeviceMotion plugin's Acceleration and Heading events by sending sensor events to
 * whatever listeners the plugin registers on the shadow SensorManager. Listening to an event makes
 * the plugin register a sensor listener on its own thread, so each test waits for that
 * registration before sending. Removing listeners must unregister the sensor listeners again. An
 * unknown event name is rejected.
 */
package com.bratetra.plugins.devicemotion

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import com.bratetra.mobile.PageBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class DeviceMotionPluginTest {
    private val activity = PageBridge.start().get()
    private val page = PageBridge.of(activity)
    private val sensors = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Shadow sensors exist only once addSensor gives them to the manager in the init block.
     */
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)

    /**
     * Runs after the property initializers above, so sensors, accelerometer and rotation are
     * already set.
     */
    init {
        shadowOf(sensors).addSensor(accelerometer)
        shadowOf(sensors).addSensor(rotation)
    }

    /**
     * Every event carries timestamp 1 and goes to all listeners registered on the manager.
     */
    private fun send(sensor: Sensor, accuracy: Int, vararg values: Float) {
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setAccuracy(accuracy).setValues(values)
                .setTimestamp(1).build()
        )
    }

    @Test
    fun sendsAccelerationUntilTheLastListenerGoes() {
        val listener = page.listen("DeviceMotion", "Acceleration")
        // Registration happens on the plugin thread, so the test polls until a sensor listener
        // exists.
        PageBridge.until { sensors.takeIf { shadowOf(it).getListeners().isNotEmpty() } }
        // The low-accuracy reading (9, 9, 9) must not be forwarded; only the high-accuracy (1, 2,
        // 3) reading may reach the page.
        send(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW, 9f, 9f, 9f)
        send(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 1f, 2f, 3f)
        val event = page.next(listener).data
        // Float values 1, 2 and 3 convert to double exactly, so plain equality holds.
        assertEquals(listOf(1.0, 2.0, 3.0), listOf(event.getDouble("x"), event.getDouble("y"), event.getDouble("z")))
        assertTrue(event.has("timestamp"))
        // No answer may be waiting, which shows the low-accuracy reading was dropped.
        assertNull(page.answered(listener))

        // removeListener names the listener by its callback id; after it, the sensor listener must
        // be unregistered.
        page.post("DeviceMotion", "removeListener", JSONObject().put("eventName", "Acceleration").put("callbackId", listener))
        PageBridge.until { sensors.takeIf { shadowOf(it).getListeners().isEmpty() } }
    }

    @Test
    fun sendsTheHeadingInDegrees() {
        val listener = page.listen("DeviceMotion", "Heading")
        PageBridge.until { sensors.takeIf { shadowOf(it).getListeners().isNotEmpty() } }
        // A quarter turn about the vertical axis.
        send(rotation, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, 0f, 0f, 0.70710677f, 0.70710677f)
        val heading = page.next(listener).data.getDouble("magneticHeading")
        // Only the range is checked: the heading must be a degree value in [0, 360).
        assertTrue("$heading", heading >= 0 && heading < 360)

        // call waits for the answer, so the listeners are already gone when the next line checks.
        page.call("DeviceMotion", "removeAllListeners")
        assertTrue(shadowOf(sensors).getListeners().isEmpty())
    }

    @Test
    fun rejectsAnUnknownEvent() {
        // "Gravity" is not an event the plugin knows, so addListener itself is rejected.
        val answer = page.next(page.listen("DeviceMotion", "Gravity"))
        assertEquals("no such event", answer.message)
        assertFalse(answer.success)
    }
}
