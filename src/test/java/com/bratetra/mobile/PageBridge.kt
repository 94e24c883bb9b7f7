package com.bratetra.mobile

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import com.bratetra.plugins.geolocation.LocationService
import android.os.Looper
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeActivity
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * Calls plugin methods through the real bridge as the page does (androidBridge.postMessage), and
 * keeps every answer that the bridge sends back, by callback id.
 */
class PageBridge(val bridge: Bridge) {
    /** One answer of the bridge: a resolve with its data, or a reject with its message and code. */
    class Answer(val success: Boolean, val data: JSObject, val message: String?, val code: String?) {
        override fun toString() = if (success) "resolved $data" else "rejected $message ($code)"
    }

    private val answers = ConcurrentHashMap<String, LinkedBlockingQueue<Answer>>()
    private var lastId = 0

    private val handler = object : MessageHandler(bridge, bridge.webView, null) {
        override fun sendResponseMessage(call: PluginCall, successResult: PluginResult?, errorResult: PluginResult?) {
            val error = errorResult?.let { JSObject(it.toString()) }
            val data = successResult?.let { JSObject(it.toString()) } ?: error?.getJSObject("data") ?: JSObject()
            queue(call.callbackId).add(Answer(error == null, data, error?.getString("message"), error?.getString("code")))
            super.sendResponseMessage(call, successResult, errorResult)
        }
    }

    private fun queue(callbackId: String) = answers.getOrPut(callbackId) { LinkedBlockingQueue() }

    /** Posts the call as the page does and gives its callback id. */
    fun post(pluginId: String, method: String, options: JSONObject = JSONObject()): String {
        val callbackId = "cb${++lastId}"
        handler.postMessage(
            JSONObject().put("type", "message").put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", method).put("options", options).toString()
        )
        return callbackId
    }

    /** Posts the call and waits for its first answer. */
    fun call(pluginId: String, method: String, options: JSONObject = JSONObject()) =
        next(post(pluginId, method, options))

    /** Waits for the next answer to the given call, running the main looper meanwhile. */
    fun next(callbackId: String, timeoutMs: Long = 10_000): Answer {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            idle()
            queue(callbackId).poll(10, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("no answer to $callbackId")
    }

    /** The answer that has come already, if any, without waiting for the plugin thread. */
    fun answered(callbackId: String): Answer? {
        idle()
        return queue(callbackId).poll()
    }

    /** Subscribes to a plugin's event, as the page's addListener does; its events come as answers. */
    fun listen(pluginId: String, eventName: String) = post(pluginId, "addListener", JSONObject().put("eventName", eventName))

    companion object {
        /** Lets Capacitor find a WebView, as on a device. */
        fun installWebView() {
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "120.0.6099.0"
            })
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** The host (a picker, the camera) answers the activity's next request for a result. */
        fun answer(activity: android.app.Activity, resultCode: Int, data: Intent? = null): Intent {
            val request = until { shadowOf(activity).nextStartedActivityForResult }
            shadowOf(activity).receiveResult(request.intent, resultCode, data)
            return request.intent
        }

        /** The user denies the permissions that the activity asks for next; gives what it asked for. */
        fun deny(activity: android.app.Activity): List<String> {
            val request = until { shadowOf(activity).lastRequestedPermission }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { android.content.pm.PackageManager.PERMISSION_DENIED })
            return request.requestedPermissions.toList()
        }

        /** Runs the main looper until the plugin thread has brought about what is asked. */
        fun <T : Any> until(timeoutMs: Long = 10_000, what: () -> T?): T {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                idle()
                what()?.let { return it }
                Thread.sleep(10)
            }
            throw AssertionError("timed out")
        }

        /** The LocationService that the last started app is bound to. */
        lateinit var locationService: LocationService

        /** Starts the app's MainActivity as Android does, binding the services it binds to. */
        fun start(): ActivityController<MainActivity> {
            installWebView()
            val app = RuntimeEnvironment.getApplication()
            locationService = Robolectric.buildService(LocationService::class.java).create().get()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, LocationService::class.java), locationService.onBind(Intent()))
            return Robolectric.buildActivity(MainActivity::class.java).setup()
        }

        fun of(activity: BridgeActivity) = PageBridge(activity.bridge)
    }
}
