package com.bratetra.plugins.devicemotion

import com.getcapacitor.JSObject

/**
 * One accelerometer reading, in m/s² along the device's three axes.
 */
data class AccelerationData(val x: Float, val y: Float, val z: Float) {
    fun toJsObject(): JSObject = JSObject().apply {
        put("x", x)
        put("y", y)
        put("z", z)
    }
}
