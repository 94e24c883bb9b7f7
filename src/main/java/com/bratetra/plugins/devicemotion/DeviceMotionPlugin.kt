/*
 * Maps JavaScript listener registration onto SensorWrapper. addListener starts the sensor for an
 * event name and rejects names it does not know. removeListener stops a sensor once no listeners
 * remain for its event, and removeAllListeners stops every sensor.
 */
package com.bratetra.plugins.devicemotion

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "DeviceMotion")
class DeviceMotionPlugin : Plugin() {

    private val impl by lazy {
        SensorWrapper(context)
    }

    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    override fun addListener(call: PluginCall) {
        val eventName = call.getString("eventName")!!

        val res = impl.startListening(eventName) {
            notifyListeners(eventName, it)
        }

        if (res) {
            super.addListener(call)
        } else {
            // Keep-alive is cleared so the rejected call is not retained as a listener.
            call.setKeepAlive(false)
            call.reject("no such event")
        }
    }

    @PluginMethod
    override fun removeAllListeners(call: PluginCall) {
        impl.stopAll()
        super.removeAllListeners(call)
    }

    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    override fun removeListener(call: PluginCall) {
        super.removeListener(call)
        val eventName = call.getString("eventName")!!
        // Several JavaScript listeners share one sensor registration, so the sensor stops only
        // after the last one for this event is removed.
        if (!hasListeners(eventName)) {
            impl.stopListening(eventName)
        }
    }

}
