package com.bratetra.plugins.apktool

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import u4.b_2

@b_2(name = "ApkTool")
class ApkToolPlugin : Plugin() {

    @PluginMethod
    fun installApk(call: PluginCall) {
        // Throws if "path" is absent, so no install is attempted without it.
        val path = call.p("path")!!

        val res = ApkInstaller.install(context, path)
        if (res) {
            call.z()
        } else {
            call.s("can not install apk")
        }
    }


}
