/*
 * Bridges a Capacitor web app to the foreground NavigationService. start checks for the XfyunTalk
 * plugin, the speech synthesizer and fine location, then requests Bluetooth and location
 * permissions through an interceptor that may show a usage dialog first. After that it either asks
 * the user to enable Bluetooth or starts the service with the call's url and clearHistory. While
 * the host is started, the plugin listens on the service's event bus, tracks the relation id being
 * spoken and forwards each event to JavaScript as "Message". A refused battery-optimization
 * exemption is remembered in shared preferences.
 */
package com.bratetra.plugins.navigation

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.OnPermissionInterceptor
import com.hjq.permissions.PermissionFragment
import com.hjq.permissions.XXPermissions
import com.iflytek.cloud.SpeechSynthesizer
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@CapacitorPlugin(name = "Navigation")
class NavigationPlugin : Plugin() {

    /**
     * Result of the Bluetooth enable prompt launched from start; only RESULT_OK starts the
     * service, and any other result rejects the original call.
     */
    @ActivityCallback
    private fun bluetoothRequest(call: PluginCall, result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            doStartService(call)
        } else {
            call.reject("bluetooth closed")
        }
    }

    /**
     * Shared final step of start and bluetoothRequest. The channel is created before the
     * foreground start so it exists on API 26 and later. url and clearHistory pass through as
     * extras, possibly null, and the call resolves once the start is requested, not once the
     * service is running.
     */
    private fun doStartService(call: PluginCall) {
        createNotificationChannel(context, "NavigationNotify")
        val baseUrl = call.getString("url")
        val clearHistory = call.getBoolean("clearHistory")
        val intent = Intent(context, NavigationService::class.java).apply {
            putExtra("baseUrl", baseUrl)
            putExtra("clearHistory", clearHistory)
        }
        ContextCompat.startForegroundService(context, intent)
        call.resolve()
    }

    /**
     * A missing PowerManager counts as not exempt.
     */
    private fun isIgnoringBatteryOptimizations(): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
        return pm?.isIgnoringBatteryOptimizations(context.packageName) ?: false
    }

    @PluginMethod
    fun requestIgnoreBatteryOptimizations(call: PluginCall) {
        // force defaults to false when the caller omits it.
        val force = call.getBoolean("force", false)!!
        // A stored false means the user already declined once, so the request is rejected without
        // opening settings again unless force is true or the exemption has been granted since. A
        // missing key means the user has never been asked.
        if (!force && pref.contains(IGNORING_BATTERY_OPTIMIZATIONS_KEY) && !pref.getBoolean(IGNORING_BATTERY_OPTIMIZATIONS_KEY, false) && !isIgnoringBatteryOptimizations()) {
            call.reject("permission denied")
            return
        }
        // Already exempt: resolve without opening settings, whatever was stored earlier.
        if (isIgnoringBatteryOptimizations()) {
            call.resolve()
            return
        }
        val intent = Intent()
        intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        intent.data = Uri.parse("package:" + context.packageName)
        // The outcome is read in requestIgnoreBatteryOptimizationsResult.
        startActivityForResult(call, intent, "requestIgnoreBatteryOptimizationsResult")
    }

    /**
     * Decides from the power manager's current state, not from result.resultCode. A refusal stores
     * false under the key, which makes later non-forced calls reject at once. A success leaves the
     * key unchanged.
     */
    @ActivityCallback
    private fun requestIgnoreBatteryOptimizationsResult(call: PluginCall, result: ActivityResult) {
        if (isIgnoringBatteryOptimizations()) {
            call.resolve()
        } else {
            with(pref.edit()) {
                putBoolean(IGNORING_BATTERY_OPTIMIZATIONS_KEY, false)
                apply()
            }
            call.reject("permission denied")
        }
    }

    @PluginMethod
    fun start(call: PluginCall) {
        // Each guard rejects and returns before any permission prompt, so nothing is requested
        // when the speech plugin or synthesizer is missing.
        bridge.getPlugin("XfyunTalk") ?: run {
            call.reject("XfyunTalk not found")
            return
        }
        SpeechSynthesizer.getSynthesizer() ?: run {
            call.reject("SpeechSynthesizer not initialized")
            return
        }
        // Fine location must already be granted here; the request below adds the Bluetooth
        // permissions and repeats both location permissions.
        if (!XXPermissions.isGranted(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            call.reject("location permission not granted")
            return
        }
        // The interceptor built from permissionUsage may show a rationale dialog before the system
        // prompt; the lambda then receives allGranted.
        XXPermissions.with(context).permission(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        ).interceptor(
            createPermissionLauncher(::permissionUsage)
        ).unchecked().request { _, allGranted ->
            if (allGranted) {
                // 检查蓝牙状态
                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                val bluetoothAdapter = bluetoothManager?.adapter
                // Without an adapter the device has no Bluetooth, and start fails with no retry.
                if (bluetoothAdapter == null) {
                    call.reject("设备不支持蓝牙")
                    return@request
                }
                else if (!bluetoothAdapter.isEnabled) {
                    // The call stays pending until bluetoothRequest receives the prompt's result
                    // and either starts the service or rejects.
                    startActivityForResult(
                        call,
                        Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                        "bluetoothRequest"
                    )
                    return@request
                } else {
                    doStartService(call)
                }
            } else {
                // Any permission left ungranted rejects the whole start.
                call.reject("未授予后台定位权限")
            }
        }
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        // Stopping the service does not reset currentRelationId; only an onCompleted event clears
        // it.
        context.stopService(Intent(context, NavigationService::class.java))
        call.resolve()
    }

    /**
     * Events posted while the host is stopped do not reach this plugin, so neither
     * currentRelationId nor the JavaScript listeners see them.
     */
    override fun handleOnStart() {
        super.handleOnStart()
        NavigationService.eventBus.register(this)
    }

    override fun handleOnStop() {
        super.handleOnStop()
        NavigationService.eventBus.unregister(this)
    }

    /**
     * Relation id of the utterance being spoken, set on onSpeakBegin and cleared on onCompleted.
     */
    private var currentRelationId: String? = null

    /**
     * Returns the last tracked id without waiting; before any onSpeakBegin it is null.
     */
    @PluginMethod
    fun getCurrentSpeak(call: PluginCall) {
        val ret = JSObject()
        ret.put("relationId", currentRelationId)
        call.resolve(ret)
    }

    /**
     * POSTING runs this on the thread that posted the event, so currentRelationId is written and
     * notifyListeners is called from that thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: MessageEvent) {
        // Other types leave currentRelationId unchanged but are still forwarded. Example:
        // onSpeakBegin with "r1" sets it to "r1", a later onCompleted sets it to null, and both
        // reach JavaScript with their type and relationId.
        when (event.type) {
            "onSpeakBegin" -> {
                currentRelationId = event.relationId
            }
            "onCompleted" -> {
                currentRelationId = null
            }
        }
        val ret = JSObject()
        ret.put("type", event.type)
        ret.put("relationId", event.relationId)
        notifyListeners("Message", ret)
    }

    /**
     * Lazy, so the preferences are opened on first use rather than at construction.
     */
    private val pref: SharedPreferences by lazy {
        context.getSharedPreferences("NavigationPlugin", Context.MODE_PRIVATE)
    }

    /**
     * Gives rationale text only for background location and Bluetooth scan; every other permission
     * yields null and adds nothing to the dialog.
     */
    private fun permissionUsage(permission: String): String? {
        return when (permission) {
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN -> {
                "需要后台定位权限和蓝牙权限以便在锁屏时依然提供导航功能"
            }

            else -> null
        }
    }

    companion object {
        /**
         * Key whose stored false records a refused exemption.
         */
        const val IGNORING_BATTERY_OPTIMIZATIONS_KEY = "IgnoringBatteryOptimizations"

        /**
         * Below API 26 nothing happens, since channels do not exist there. The sound is cleared so
         * this high-importance channel stays silent. Repeating the call with the same id on each
         * start keeps the existing channel's user-visible settings.
         */
        fun createNotificationChannel(
            context: Context, channelId: String
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_HIGH
                val mChannel = NotificationChannel(channelId, "导览通知", importance)
                mChannel.setSound(null, null)
                val notificationManager = context.getSystemService(
                    Context.NOTIFICATION_SERVICE
                ) as NotificationManager
                notificationManager.createNotificationChannel(mChannel)
            }
        }

        /**
         * Wraps the usage lookup in an interceptor for XXPermissions.
         */
        fun createPermissionLauncher(getPermissionUsage: (String) -> String?): OnPermissionInterceptor {
            return PermissionRationaleLauncher(getPermissionUsage)
        }

        // Shows the usage text of the requested permissions before launching the request
        private class PermissionRationaleLauncher(
            private val getPermissionUsage: (String) -> String?
        ) : OnPermissionInterceptor {

            /**
             * Example: for start's four permissions only BLUETOOTH_SCAN has text, so the joined
             * "\n<text>\n\n" trims to that text and a dialog appears. When no permission has text,
             * the string is empty and the default launch runs directly.
             */
            override fun launchPermissionRequest(
                activity: Activity,
                allPermissions: List<String>,
                callback: OnPermissionCallback?
            ) {
                val messages = allPermissions.map { permission ->
                    getPermissionUsage(permission).orEmpty()
                }.joinToString("\n").trim()

                if (messages.isNotEmpty()) {
                    // AlertDialog must be built and shown on the UI thread; runOnUiThread runs the
                    // block at once if already there.
                    activity.runOnUiThread {
                        showPermissionDialog(activity, messages, allPermissions, this, callback)
                    }
                } else {
                    super.launchPermissionRequest(activity, allPermissions, callback)
                }
            }

            private fun showPermissionDialog(
                activity: Activity,
                message: String,
                allPermissions: List<String>,
                owner: PermissionRationaleLauncher,
                callback: OnPermissionCallback?
            ) {
                // Title and button text are fixed; the message is the joined usage text.
                AlertDialog.Builder(activity)
                    .setTitle("权限使用说明")
                    .setMessage(message)
                    .setPositiveButton("我知道了") { _, _ ->
                        onRationaleConfirmed(activity, allPermissions, owner, callback)
                    }
                    .setOnCancelListener { onRationaleConfirmed(activity, allPermissions, owner, callback) }
                    .show()
            }

            /**
             * The list is copied into an ArrayList for launch, and this launcher is passed as the
             * interceptor along with the original callback.
             */
            private fun onRationaleConfirmed(
                activity: Activity,
                allPermissions: List<String>,
                owner: PermissionRationaleLauncher,
                callback: OnPermissionCallback?
            ) {
                // The request is launched from the dialog's button, and also when the dialog is
                // dismissed another way, so the callback always hears the outcome.
                PermissionFragment.launch(
                    activity,
                    ArrayList(allPermissions),
                    owner,
                    callback
                )
            }
        }
    }
}
