/*
 * Runs a permission-gated Bluetooth scan and reports matching devices to JavaScript as Ranging
 * events. startScan asks for location and Bluetooth permissions, and the interceptor can show a
 * rationale dialog first, built from usage texts in the plugin config. Once every permission is
 * granted, Bluetooth is checked. If it is off, an enable request runs and its result returns
 * through bluetoothRequest. Both paths end in doStartScan. One lazily built scanner is shared by
 * startScan and stopScan.
 */
package com.bratetra.plugins.beacon

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import scanner.BeaconScanner
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.hjq.permissions.PermissionFragment
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.OnPermissionInterceptor
import com.hjq.permissions.XXPermissions

@CapacitorPlugin(name = "Beacon")
class BeaconPlugin : Plugin() {
    companion object {
        const val TAG = "BeaconPlugin"
        const val RANGING_EVENT = "Ranging"
    }

    /**
     * This is built on first use, so a stopScan call before any startScan also creates the
     * scanner.
     */
    private val impl by lazy {
        BeaconScanner(context)
    }

    /**
     * Capacitor routes the enable-Bluetooth result here because startActivityForResult passes the
     * name "bluetoothRequest", so renaming this method means changing that string as well.
     */
    @ActivityCallback
    private fun bluetoothRequest(call: PluginCall, result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            doStartScan(call)
        } else {
            call.reject("bluetooth closed")
        }
    }

    /**
     * Each matching scan result is pushed as a Ranging event, while resolve runs once, right after the
     * scan starts, not once per device.
     */
    private fun doStartScan(call: PluginCall) {
        impl.startScan(activity) {
            val device = it.device
            val res = it.data

            // only report devices whose first service data UUID starts with 00001803
            if (res?.scanRecord?.serviceData?.let { services ->
                    if (services.isEmpty()) return@let false
                    // Only the first key is checked, so other service-data UUIDs in the same
                    // record never make a device match.
                    val id = services.keys.first().toString()
                    id.startsWith("00001803")
                } == true) {
                val data = JSObject()
                data.put("name", device.name)
                data.put("address", device.address)
                data.put("rssi", res.rssi)
                notifyListeners(RANGING_EVENT, data)
            }
        }

        call.resolve()
    }

    /**
     * Reads the rationale text for a permission from the plugin config. BLUETOOTH_CONNECT and any
     * other permission give null, so they add no text.
     */
    private fun getPermissionUsage(permission: String) =
        when (permission) {
            Manifest.permission.ACCESS_FINE_LOCATION -> {
                config.getString("usage_ACCESS_FINE_LOCATION")
            }

            Manifest.permission.BLUETOOTH_SCAN -> {
                config.getString("usage_BLUETOOTH_SCAN")
            }

            else -> {
                null
            }
        }

    private val interceptor = object : OnPermissionInterceptor {
        // Shows the usage text in a dialog. The real permission request starts only when the
        // positive button is tapped.
        private fun showRationale(
            activity: Activity,
            usage: String,
            allPermissions: MutableList<String>,
            requestInterceptor: OnPermissionInterceptor,
            callback: OnPermissionCallback?
        ) {
            AlertDialog.Builder(activity)
                .setTitle("权限使用说明")
                .setMessage(usage)
                .setPositiveButton("我知道了") { _, _ ->
                    requestPermissions(activity, allPermissions, requestInterceptor, callback)
                }.show()
        }

        private fun requestPermissions(
            activity: Activity,
            allPermissions: MutableList<String>,
            requestInterceptor: OnPermissionInterceptor,
            callback: OnPermissionCallback?
        ) {
            // The list is copied into a new ArrayList before it is handed to the fragment.
            PermissionFragment.launch(activity, ArrayList(allPermissions), requestInterceptor, callback)
        }

        override fun launchPermissionRequest(
            activity: Activity,
            allPermissions: MutableList<String>,
            callback: OnPermissionCallback?
        ) {
            // Example: with only usage_ACCESS_FINE_LOCATION configured, the three permissions map
            // to ["text", "", ""], which join to "text\n\n" and trim to "text". With nothing
            // configured the result is empty and the library's default request runs without a
            // dialog.
            val usage = allPermissions.map {
                getPermissionUsage(it) ?: ""
            }.joinToString("\n").trim()

            if (usage.isNotEmpty()) {
                // The dialog is built on the UI thread because this callback may not run there.
                activity.runOnUiThread {
                    // Passing this interceptor on keeps it attached when PermissionFragment later
                    // launches the request.
                    showRationale(activity, usage, allPermissions, this, callback)
                }
            } else {
                super.launchPermissionRequest(activity, allPermissions, callback)
            }
        }
    }

    @PluginMethod
    fun startScan(call: PluginCall) {
        XXPermissions.with(activity)
            .permission(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
            .interceptor(interceptor)
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (allGranted) {
                        val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE)
                                as? BluetoothManager
                        if (btManager == null) {
                            call.reject("设备不支持蓝牙")
                            return
                        }

                        // When Bluetooth is off, the scan does not start here. It continues in
                        // bluetoothRequest only if the user enables Bluetooth.
                        if (!btManager.adapter.isEnabled) {
                            val enableBtIntent =
                                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                            startActivityForResult(
                                call,
                                enableBtIntent,
                                "bluetoothRequest"
                            )
                            return
                        } else {
                            doStartScan(call)
                        }
                    }
                }

                // Any denial rejects the call, whether or not the never flag marks it as
                // permanent.
                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    call.reject("permission denied")
                }
            })
    }

    @PluginMethod
    fun stopScan(call: PluginCall) {
        // The call resolves right after stopScan returns, without checking whether a scan was
        // running.
        impl.stopScan()
        call.resolve()
    }
}
