/*
 * Exposes location, battery-optimization and foreground-service controls to JavaScript as a
 * Capacitor plugin that drives LocationService. load binds to the service and subscribes to the
 * service's EventBus, and handleOnDestroy undoes both. Commands go to the service as Messenger
 * messages coded 1 (single fix), 2 (start watching), 3 (stop watching), 4 (start foreground) and 5
 * (stop foreground). Results come back as LocationEvents on the main thread and settle the pending
 * calls held in delayedCalls and watchedCalls. Methods that touch these two collections are
 * synchronized.
 */
package com.bratetra.plugins.geolocation

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.PowerManager
import android.os.RemoteException
import android.provider.Settings

import androidx.core.content.ContextCompat

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions

import com.bratetra.plugins.navigation.NavigationPlugin

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@CapacitorPlugin(name = "Geolocation")
class GeolocationPlugin : Plugin() {

    /**
     * One-shot getCurrentPosition calls that are waiting for the next LocationEvent. The first
     * event, success or error, settles all of them together and then clears the list.
     */
    private val delayedCalls = arrayListOf<PluginCall>()
    /**
     * Watch calls keyed by callbackId, which clearWatch later receives as "id". When the map goes
     * from empty to non-empty, a start message (2) is sent; when it becomes empty again, a stop
     * message (3) is sent.
     */
    private val watchedCalls = linkedMapOf<String, PluginCall>()
    /**
     * Non-null only while the service is connected. While it is null, sendMessageToService sends
     * nothing, so any command issued before onServiceConnected is dropped.
     */
    private var messenger: Messenger? = null

    companion object {
        const val TAG = "GeolocationPlugin"
        const val ERROR_PERMISSION_DENIED = "permission denied"
    }

    override fun load() {
        super.load()
        bindService()
        LocationService.getEventBus().register(this)
    }

    @Synchronized
    override fun handleOnDestroy() {
        // Frees every saved watch call from the bridge before the service is told to stop and the
        // plugin unsubscribes.
        watchedCalls.forEach { it.value.release(bridge) }
        // 停止监听
        sendMessageToService(3)
        LocationService.getEventBus().unregister(this)
        unbindService()
    }


    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // This is the only place messenger becomes non-null.
            messenger = Messenger(service);
        }

        override fun onServiceDisconnected(className: ComponentName) {
            messenger = null;
        }
    }

    private fun bindService() {
        val intent = Intent(activity, LocationService::class.java)
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun unbindService() {
        // Cleared before unbinding, so no command is sent to a binder that is being released.
        messenger = null;
        activity.unbindService(serviceConnection)
    }

    @PluginMethod
    fun isIgnoringBatteryOptimizations(call: PluginCall) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // A missing PowerManager is reported as not ignoring optimizations.
        val isIgnoring = pm?.isIgnoringBatteryOptimizations(context.packageName) ?: false

        call.resolve(JSObject().apply {
            put("isIgnoring", isIgnoring)
        })
    }

    @PluginMethod
    fun requestIgnoreBatteryOptimizations(call: PluginCall) {
        try {
            val intent = Intent()
            intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            // The "package:" URI points the system dialog at this app. The call resolves as soon
            // as the activity starts, not when the user answers.
            intent.data = Uri.parse("package:${context.packageName}")
            activity.startActivity(intent)
            call.resolve()
        } catch (e: Exception) {
            call.reject(e.message)
        }
    }

    @PluginMethod
    fun getCurrentPosition(call: PluginCall) {
        // 请求需要的权限
        XXPermissions.with(activity)
            .permission(Manifest.permission.ACCESS_FINE_LOCATION)
            .interceptor(NavigationPlugin.createPermissionLauncher(::getPermissionUsage))
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                    // Only a full grant goes on to doGet.
                    if (all) {
                        doGet(call)
                    }
                }

                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    call.reject(ERROR_PERMISSION_DENIED)
                }
            })
    }

    @Synchronized
    private fun doGet(call: PluginCall) {
        // The call is queued before the request is sent, so the resulting LocationEvent finds it
        // in the list.
        delayedCalls.add(call)
        // 单次定位
        sendMessageToService(1)
    }


    @PluginMethod(returnType = "callback")
    fun watchPosition(call: PluginCall) {
        // 请求需要的权限
        XXPermissions.with(activity)
            .permission(Manifest.permission.ACCESS_FINE_LOCATION)
            .interceptor(NavigationPlugin.createPermissionLauncher(::getPermissionUsage))
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                    if (all) {
                        doWatch(call)
                    }
                }

                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    call.reject(ERROR_PERMISSION_DENIED)
                }
            })
    }

    @Synchronized
    private fun doWatch(call: PluginCall) {
        // Falls back to 1000 when JavaScript passes no interval. Only the first watch's interval
        // reaches the service, because message 2 is sent only while watchedCalls is empty. For
        // example, watch A with 2000 and then watch B with 500 both receive updates at 2000.
        val interval = call.getInt("interval", 1000)!!
        val option = WatchOption(interval)
        // Keep-alive lets resolve fire on every fix, and it is the flag locationEvent checks to
        // keep the call.
        call.setKeepAlive(true)
        if (watchedCalls.isEmpty()) {
            // 开始监听
            sendMessageToService(2, Bundle().apply { putParcelable("option", option) })
        }
        watchedCalls[call.callbackId] = call
    }


    @PluginMethod
    fun startForeground(call: PluginCall) {
        // 请求需要的权限
        XXPermissions.with(activity)
            .permission(Manifest.permission.POST_NOTIFICATIONS)
            .interceptor(NavigationPlugin.createPermissionLauncher(::getPermissionUsage))
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                    if (all) {
                        doStartForeground(call)
                    }
                }

                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    call.reject(ERROR_PERMISSION_DENIED)
                }
            })
    }


    private fun doStartForeground(call: PluginCall) {
        // The service is started as a foreground service first; message 4 then makes it call
        // startForeground with its notification.
        ContextCompat.startForegroundService(context, Intent(activity, LocationService::class.java))
        // 启动前台服务
        sendMessageToService(4)
        call.resolve()
    }

    @PluginMethod
    fun stopForeground(call: PluginCall) {
        // 停止前台服务
        sendMessageToService(5)
        call.resolve()
    }

    @PluginMethod
    @Synchronized
    fun clearWatch(call: PluginCall) {
        val callbackId = call.getString("id")
        if (callbackId != null) {
            // An unknown id removes nothing but still resolves. If the map is empty it also sends
            // another stop, which the service ignores once its counter reaches zero.
            watchedCalls.remove(callbackId)?.release(bridge)
            if (watchedCalls.isEmpty()) {
                // 停止监听
                sendMessageToService(3)
            }
            call.resolve()
        } else {
            call.reject("id is required")
        }
    }


    private fun sendMessageToService(type: Int, data: Bundle? = null) {
        try {
            // When not connected, the whole send is skipped without error.
            messenger?.run {
                val msg = Message.obtain(null, type)
                msg.data = data
                send(msg)
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Synchronized
    fun locationEvent(event: LocationEvent) {
        // A non-null err takes precedence. Otherwise the location is expected to be present,
        // because the service posts exactly one of the two.
        if (event.err != null) {
            // 获取失败
            watchedCalls.entries.retainAll {
                it.value.apply {
                    reject("获取定位失败", event.err)
                }.isKeptAlive()
            }
            delayedCalls.forEach {
                it.reject("获取定位失败", event.err)
            }
            delayedCalls.clear()
        } else {
            // 获取成功
            watchedCalls.entries.retainAll {
                it.value.apply {
                    resolve(LocationUtils.toJSObject(event.location!!))
                }.isKeptAlive()
            }
            delayedCalls.forEach {
                it.resolve(LocationUtils.toJSObject(event.location!!))
            }
            delayedCalls.clear()
        }
    }

    /**
     * Usage text is read from this plugin's config keys; any other permission gets null.
     */
    private fun getPermissionUsage(permission: String): String? {
        return when (permission) {
            Manifest.permission.ACCESS_FINE_LOCATION -> {
                config.getString("usage_ACCESS_FINE_LOCATION")
            }

            Manifest.permission.POST_NOTIFICATIONS -> {
                config.getString("usage_POST_NOTIFICATIONS")
            }

            else -> {
                null
            }
        }
    }
}
