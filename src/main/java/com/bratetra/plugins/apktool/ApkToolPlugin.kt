/*
 * Exposes one Capacitor method that passes a JavaScript-supplied path to ApkInstaller.install and
 * resolves or rejects by its boolean result.
 */
package com.bratetra.plugins.apktool

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "ApkTool")
class ApkToolPlugin : Plugin() {

    @PluginMethod
    fun installApk(call: PluginCall) {
        // A missing path makes the !! throw instead of rejecting the call.
        val path = call.getString("path")!!

        val res = ApkInstaller.install(context, path)
        if (res) {
            call.resolve()
        } else {
            call.reject("can not install apk")
        }
    }


}
