/*
 * Bridges the web layer to ShareSDK for authorization, client checks, sharing and user info. Each
 * method looks up the named Platform on the UI thread; all except isClientValid attach a fresh
 * ShareListener bound to the call, which settles it when the SDK reports back. share first copies
 * the JS param object into Platform.ShareParams, converting four keys specially.
 * submitPolicyGrantResult records policy consent with MobSDK.
 */
package com.bratetra.plugins.sharesdk

import android.graphics.BitmapFactory
import android.util.Base64
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.ShareSDK
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.mob.MobSDK
import share.ShareListener
import share.ShareUtils

@CapacitorPlugin(name = "MobShare")
class MobSharePlugin : Plugin() {

    companion object {
        private const val KEY_PLATFORM = "platform"
        private const val KEY_PARAM = "param"
    }

    @PluginMethod
    fun authorize(call: PluginCall) {
        val platform = call.getString(KEY_PLATFORM)!!
        activity.runOnUiThread {
            val target = ShareSDK.getPlatform(platform)
            // The listener is set before authorize() so its callbacks reach this call; replacing
            // it detaches any listener left from an earlier call on the same platform.
            target.platformActionListener = ShareListener(call)
            target.authorize()
        }
    }

    @PluginMethod
    fun isClientValid(call: PluginCall) {
        val platform = call.getString(KEY_PLATFORM)!!
        activity.runOnUiThread {
            val target = ShareSDK.getPlatform(platform)
            target.isClientValid { valid ->
                if (valid) {
                    call.resolve()
                } else {
                    call.reject("unavailable")
                }
            }
        }
    }

    @PluginMethod
    fun share(call: PluginCall) {
        val platform = call.getString(KEY_PLATFORM)!!
        val param = call.getObject(KEY_PARAM)!!
        val shareParams = Platform.ShareParams()
        // Every key except the four handled below is copied unchanged under its own name through
        // shareParams.set.
        param.keys().forEach { key ->
            param.opt(key)?.let { value ->
                when (key) {
                    "imageArray" -> {
                        shareParams.imageArray = ShareUtils.convert(value)
                    }
                    "videoArray" -> {
                        shareParams.videoPathArray = ShareUtils.convert(value)
                    }
                    "thumbImage" -> {
                        value as String
                        // thumbImage must be a Base64 string; any other type fails the cast and
                        // throws before any platform call. If the decoded bytes are not an image,
                        // decodeByteArray yields null.
                        val byteArray = Base64.decode(value, Base64.DEFAULT)
                        shareParams.imageData = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
                    }
                    "customFlag" -> {
                        shareParams.customFlag = ShareUtils.convert(value)
                    }
                    else -> {
                        shareParams.set(key, value)
                    }
                }
            }
        }
        activity.runOnUiThread {
            val target = ShareSDK.getPlatform(platform)
            target.platformActionListener = ShareListener(call)
            target.share(shareParams)
        }
    }

    @PluginMethod
    fun showUser(call: PluginCall) {
        val platform = call.getString(KEY_PLATFORM)!!
        activity.runOnUiThread {
            val target = ShareSDK.getPlatform(platform)
            target.platformActionListener = ShareListener(call)
            target.showUser(null)
        }
    }

    @PluginMethod
    fun submitPolicyGrantResult(call: PluginCall){

        // Reports consent as granted every time, whatever the call carries.
        MobSDK.submitPolicyGrantResult(true)
        call.resolve()
    }
}
