/*
 * Exposes a native wake-word detector to a Capacitor web layer. loadModel resolves a model path
 * and replaces the Detector held in impl. If no path is given, it first copies a bundled asset
 * into app storage. startListen and recordSpeaker request microphone permission through
 * XXPermissions before using impl, and the interceptor may show a usage note before the system
 * prompt. Detector output arrives on Listener callbacks and is forwarded to JavaScript as
 * wakeupEvent or recordEvent notifications. stopListen and handleOnDestroy stop or release the
 * detector.
 */
package com.bratetra.plugins.wakeword

import android.Manifest
import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.getcapacitor.annotation.CapacitorPlugin
import app.assets.AssetCopier
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import java.io.File
import java.io.IOException
import org.json.JSONException
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.OnPermissionInterceptor
import com.hjq.permissions.PermissionFragment
import com.hjq.permissions.XXPermissions

@CapacitorPlugin(
    name = "WakeWord"
)
class WakeWordPlugin : Plugin() {

    companion object {
        const val WAKEUP_EVENT = "wakeupEvent"
        const val RECORD_EVENT = "recordEvent"
    }

    /**
     * Null until a loadModel call succeeds; each later successful load replaces it.
     */
    private var impl: Detector? = null

    override fun handleOnDestroy() {
        impl?.destroy()
    }

    @PluginMethod
    @Throws(IOException::class)
    fun loadModel(call: PluginCall) {
        // An explicit path takes priority. Otherwise assets must be given, and the asset is copied
        // to filesDir/assets with version (default 1) passed to AssetCopier.
        var model = call.getString("path")
        if (model == null) {
            val assets = call.getString("assets")!!
            val version = call.getInt("version", 1)!!
            val assetPath = File(context.filesDir, assets)
            model = assetPath.absolutePath
            AssetCopier.create(context).copyAsset(assets, model, version)
        }
        val outputDir = context.filesDir
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }
        impl?.destroy()
        // If the constructor throws a WakewordException, the call is rejected and the method
        // returns before resolve.
        impl = try {
            Detector(model, outputDir.absolutePath)
        } catch (ex: WakewordException) {
            call.reject(ex.message)
            return
        }
        call.resolve()
    }

    /**
     * Collects the configured usage text for each requested permission. A permission without text
     * contributes an empty line, and the joined result is trimmed. For example, RECORD_AUDIO
     * without a usage_RECORD_AUDIO config entry yields an empty message, so the library's default
     * launch runs with no dialog.
     */
    private val interceptor = object : OnPermissionInterceptor {
        override fun launchPermissionRequest(activity: Activity, allPermissions: List<String>, callback: OnPermissionCallback?) {
            val message = allPermissions.map {
                getPermissionUsage(it) ?: ""
            }.joinToString("\n").trim()
            if (message.isNotEmpty()) {
                // The dialog must be shown on the UI thread. The permission request is launched
                // only after the user dismisses it, by its button or otherwise.
                activity.runOnUiThread {
                    AlertDialog
                        .Builder(activity)
                        .setTitle("权限使用说明")
                        .setMessage(message)
                        .setPositiveButton("我知道了") { _, _ ->
                            PermissionFragment.launch(activity, ArrayList(allPermissions), this, callback)
                        }
                        .setOnCancelListener { PermissionFragment.launch(activity, ArrayList(allPermissions), this, callback) }
                        .show()
                }
            } else {
                super.launchPermissionRequest(activity, allPermissions, callback)
            }
        }
    }

    /**
     * Only RECORD_AUDIO has usage text, read from the plugin config key usage_RECORD_AUDIO; every
     * other permission maps to null.
     */
    private fun getPermissionUsage(type: String): String? {
        return when (type) {
            Manifest.permission.RECORD_AUDIO -> config.getString("usage_RECORD_AUDIO")
            else -> null
        }
    }

    /**
     * Runs only after permission is granted. Starts detection with the optional model name. Each
     * message the detector posts must be a JSON string; it is parsed and sent as data.score inside
     * an onResult wakeupEvent. One onBegin event follows once start returns.
     */
    private fun doStartListen(call: PluginCall) {
        val model = call.getString("model")
        try {
            // If loadModel has not succeeded, there is no detector and the call is rejected.
            (impl ?: return call.reject("model not loaded")).start(model, object : Listener {
                @Throws(JSONException::class)
                override fun post(msg: String) {
                    val event = JSObject()
                    event.put("type","onResult")
                    val data = JSObject()
                    data.put("score", JSObject(msg))
                    event.put("data",data)
                    notifyListeners(WAKEUP_EVENT,event)
                }
            })
            val event = JSObject()
            event.put("type","onBegin")
            notifyListeners(WAKEUP_EVENT,event)
            call.resolve()
        } catch (ex: WakewordException) {
            call.reject(ex.message)
        }
    }

    /**
     * The call is settled inside doStartListen after RECORD_AUDIO is granted; a denial rejects it.
     */
    @PluginMethod
    fun startListen(call: PluginCall) {
        XXPermissions.with(activity)
            .permission(Manifest.permission.RECORD_AUDIO)
            .interceptor(interceptor).request(object : OnPermissionCallback {
                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    call.reject("permission denied")
                }

                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                    if (all) {
                        doStartListen(call)
                    }
                }
            })
    }

    @PluginMethod
    fun stopListen(call: PluginCall) {
        // Sends onEnd and resolves even when no detector is loaded.
        impl?.stop()
        val event = JSObject()
        event.put("type","onEnd")
        notifyListeners(WAKEUP_EVENT,event)
        call.resolve()
    }


    /**
     * A model value is required. After RECORD_AUDIO is granted, each posted message is parsed as
     * JSON and emitted unchanged as a recordEvent; the call resolves once recordSpeaker returns.
     */
    @PluginMethod
    fun recordSpeaker(call: PluginCall) {
        val model = call.getString("model")
        if (model == null) {
            call.reject("model path is required")
            return
        }
        XXPermissions.with(activity)
            .permission(Manifest.permission.RECORD_AUDIO)
            .interceptor(interceptor).request(object : OnPermissionCallback {
                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    call.reject("permission denied")
                }

                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                    if (all) {
                        try {
                            impl?.recordSpeaker(model, object : Listener {
                                @Throws(JSONException::class)
                                override fun post(msg: String) {
                                    notifyListeners(RECORD_EVENT, JSObject(msg))
                                }
                            })
                            call.resolve()
                        } catch (ex: WakewordException) {
                            call.reject(ex.message)
                        }
                    } else {
                        call.reject("permission denied")
                    }
                }
            })
    }
}
