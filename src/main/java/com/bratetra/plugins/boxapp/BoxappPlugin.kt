/*
 * Launches BoxappActivity pointed at a fixed development-server URL, so that page loads inside its
 * own bridge.
 */
package com.bratetra.plugins.boxapp

import android.content.Intent
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "Boxapp")
class BoxappPlugin : Plugin() {

    @PluginMethod
    fun runApplication(call: PluginCall) {
        val intent = Intent(context, BoxappActivity::class.java).apply {
            putExtra("appUrl", "http://devserver.example:5173/")
        }

        activity.startActivity(intent)
        // The call resolves as soon as the activity is started, without waiting for it to load or
        // finish.
        call.resolve()
    }

}
