/*
 * Dials a number from the web layer after requesting CALL_PHONE through XXPermissions. Once
 * granted, it builds a tel: URI and starts an intent, choosing ACTION_CALL on devices with a voice
 * radio and ACTION_VIEW otherwise, then resolves. A denial, a missing number or a failed launch
 * rejects the call.
 */
package com.bratetra.plugins.phonecall

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telephony.TelephonyManager
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions

@CapacitorPlugin(name = "PhoneCall")
class PhoneCallPlugin : Plugin() {

    @PluginMethod
    fun callNumber(call: PluginCall) {
        XXPermissions.with(activity).permission(Manifest.permission.CALL_PHONE).request(object : OnPermissionCallback {
            override fun onDenied(permissions: MutableList<String>, neverAsk: Boolean) {
                call.reject("callNumber permission denied")
            }

            override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                // Only a full grant proceeds; when allGranted is false, this callback neither
                // resolves nor rejects.
                if (allGranted) doCallNumber(call)
            }

        })
    }

    private fun doCallNumber(call: PluginCall) {
        val number = call.getString("number")
        if (number == null) {
            call.reject("number is required")
            return
        }
        val uri = "tel:${number}"
        try {
            // ACTION_VIEW on a tel: URI opens the dialer with the number filled in instead of
            // placing the call, which suits devices that cannot call.
            val intent = Intent(if (isTelephonyEnabled()) {
                Intent.ACTION_CALL // 设备支持通话时直接拨打电话
            } else {
                Intent.ACTION_VIEW
            })
            intent.setData(Uri.parse(uri))
            activity.startActivity(intent)
            call.resolve()
        } catch (e: Exception) {
            e.printStackTrace()
            call.reject("failed to call")
        }
    }

    /**
     * 是否支持拨打电话服务
     */
    private fun isTelephonyEnabled(): Boolean {
        val tm = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // PHONE_TYPE_NONE means the device has no voice radio, such as a Wi-Fi-only tablet.
        return tm.phoneType != TelephonyManager.PHONE_TYPE_NONE
    }

}
