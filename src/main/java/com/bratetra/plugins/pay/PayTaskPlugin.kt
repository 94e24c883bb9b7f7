/*
 * Exposes a start method to the web layer that hands a platform index and order string to PayImpl,
 * which is initialized with the activity and plugin config when the plugin loads.
 */
package com.bratetra.plugins.pay

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import payment.PayImpl
import payment.PayPlatform

@CapacitorPlugin(name = "PayTask")
class PayTaskPlugin : Plugin() {

    private val impl = PayImpl()

    override fun load() {
        impl.initialize(this.activity, this.config)
    }

    @PluginMethod
    fun start(call: PluginCall) {
        val plat = call.getInt("plat")!!
        val order = call.getString("order")!!
        try {
            // plat indexes PayPlatform in declaration order, so an out-of-range value throws here
            // and is rejected below; otherwise PayImpl receives the call to settle.
            impl.pay(this.activity, PayPlatform.values()[plat], order, call)
        } catch (e: Exception) {
            call.reject(e.message)
        }
    }

}
