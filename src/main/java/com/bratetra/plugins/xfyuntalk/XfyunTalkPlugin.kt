/*
 * Bridges JavaScript calls to an XfyunSpeechManager for speech recognition, speech synthesis and
 * wakeup. startListen and startWakeup first go through withPermissionCheck. It asks XXPermissions
 * for a permission set chosen by the app's target SDK, while the interceptor shows any configured
 * usage text before the system prompt. PermissionCheckCallback then runs the action only when
 * every requested permission is granted. Each start method stops the other engine modes on the UI
 * thread before starting its own, and engine events reach JavaScript through notifyListeners under
 * one of three event names.
 */
package com.bratetra.plugins.xfyuntalk

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import app.speech.XfyunSpeechManager
import com.getcapacitor.annotation.CapacitorPlugin
import com.hjq.permissions.PermissionFragment
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.OnPermissionInterceptor
import com.hjq.permissions.XXPermissions

@CapacitorPlugin(name = "XfyunTalk")
class XfyunTalkPlugin : Plugin() {

  // Shows the configured usage descriptions before the permissions are requested.
  inner class PermissionInterceptor : OnPermissionInterceptor {
    override fun launchPermissionRequest(
      activity: Activity,
      allPermissions: MutableList<String>,
      callback: OnPermissionCallback?
    ) {
      // Each permission maps to its configured text, or to an empty string when none is set. Empty
      // entries still join as blank lines, and trim removes only the outer ones: [RECORD_AUDIO,
      // READ_PHONE_STATE] with only the first configured gives "text\n", trimmed to "text".
      val usages = allPermissions.map {
        getPermissionUsage(it) ?: ""
      }
      val allDesc = usages.joinToString("\n").trim()
      // When no requested permission has usage text, the library's default request runs and no
      // dialog is shown.
      if (allDesc.isNotEmpty()) {
        // The dialog is built and shown on the UI thread. Both the button and cancelling the
        // dialog launch the request, so dismissing the explanation does not drop it. Inside these
        // lambdas, this is the interceptor itself.
        activity.runOnUiThread {
          AlertDialog.Builder(activity)
            .setTitle("权限使用说明")
            .setMessage(allDesc)
            .setPositiveButton("我知道了") { dialog: DialogInterface, which: Int ->
              PermissionFragment.launch(
                activity,
                ArrayList(allPermissions),
                this,
                callback
              )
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
   * One interceptor instance is shared by every permission request this plugin makes.
   */
  private val interceptor = PermissionInterceptor()

  /**
   * Assigned only in load, so any plugin method that runs before load throws on access.
   */
  private lateinit var impl: XfyunSpeechManager

  override fun load() {
    // Read from the plugin's config; when the key is absent, the literal default is passed to the
    // manager.
    val appId = this.config.getString("APP_ID", "your_app_id")
    this.impl = XfyunSpeechManager(this.context, appId)
  }

  @PluginMethod
  fun manuallyInit(call: PluginCall) {
    // The call is resolved as soon as initialize returns, with no result data.
    this.impl.initialize()
    call.resolve()
  }

  private fun getPermissionUsage(permission: String): String? {
    return when (permission) {
      Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
        this.config.getString("usage_WRITE_EXTERNAL_STORAGE")
      }
      Manifest.permission.READ_EXTERNAL_STORAGE -> {
        this.config.getString("usage_READ_EXTERNAL_STORAGE");
      }
      // READ_MEDIA_AUDIO reuses the READ_EXTERNAL_STORAGE text key, so both permissions show the
      // same explanation.
      Manifest.permission.READ_MEDIA_AUDIO -> {
        this.config.getString("usage_READ_EXTERNAL_STORAGE")
      }
      Manifest.permission.RECORD_AUDIO -> {
        this.config.getString("usage_RECORD_AUDIO")
      }
      Manifest.permission.READ_PHONE_STATE -> {
        this.config.getString("usage_READ_PHONE_STATE")
      }
      else -> {
        // Permissions without a case, such as READ_MEDIA_IMAGES, have no text and add only an
        // empty entry to the dialog message.
        null;
      }
    }
  }

  private fun withPermissionCheck(call: PluginCall, function: (call: PluginCall) -> Unit) {
    var permissions = arrayOf(
      Manifest.permission.RECORD_AUDIO,
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.READ_PHONE_STATE,
    )
    val applicationInfo = this.context.applicationInfo
    // The set depends on the app's targetSdkVersion, not the device's version. For a target of 33
    // or higher, READ_EXTERNAL_STORAGE is replaced by the three READ_MEDIA permissions.
    if (applicationInfo.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
      permissions = arrayOf(
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_AUDIO,
      )
    }
    XXPermissions.with(activity)
      .permission(
        permissions
      )
      .interceptor(interceptor)
      .unchecked()
      .request(PermissionCheckCallback(function, call))
  }

  internal fun doStartListen(call: PluginCall) {
    // Wakeup and speaking are stopped first so only recognition runs. A return code of 0 resolves
    // the call; any other code rejects it with an empty message and the number as the error code.
    activity.runOnUiThread {
      Log.d(TAG, "doStartListen")
      this.impl.stopWakeup()
      this.impl.stopSpeaking()
      val code = impl.startListening(call.data, RecognizerEventHandler(this))
      if (code == 0) {
        call.resolve()
      } else {
        call.reject("", "$code")
      }
    }
  }

  internal fun doWakeupListen(call: PluginCall) {
    activity.runOnUiThread {
      Log.d(TAG, "doWakeupListen")
      this.impl.stopSpeaking()
      this.impl.stopListening()
      // Speaking and recognition are stopped first so only wakeup runs; the return code is handled
      // the same way as in doStartListen.
      val code = this.impl.startWakeup(call.data, WakeupEventHandler(this))
      if (code == 0) {
        call.resolve()
      } else {
        call.reject("", "$code")
      }
    }
  }

  @PluginMethod
  fun startListen(call: PluginCall) {
    withPermissionCheck(call, StartListenAction(this));
  }

  @PluginMethod
  fun pauseSpeaking(call: PluginCall) {
    activity.runOnUiThread {
      impl.pauseSpeaking()
      call.resolve()
    }
  }

  @PluginMethod
  fun resumeSpeaking(call: PluginCall) {
    activity.runOnUiThread {
      impl.resumeSpeaking()
      call.resolve()
    }
  }

  @PluginMethod
  fun startSpeaking(call: PluginCall) {
    activity.runOnUiThread {
      Log.d(TAG, "startSpeaking")
      // Recognition and wakeup are stopped before synthesis starts; code 0 resolves, anything else
      // rejects with the number as the error code.
      impl.stopListening()
      impl.stopWakeup()
      val code = impl.startSpeaking(call.data, SynthesizerEventHandler(this))
      if (code == 0) {
        call.resolve()
      } else {
        call.reject("", "$code")
      }
    }
  }

  @PluginMethod
  fun startWakeup(call: PluginCall) {
    withPermissionCheck(call, WakeupAction(this));
  }

  @PluginMethod
  fun stopListen(call: PluginCall) {
    activity.runOnUiThread {
      Log.d(TAG, "stopListen")
      impl.stopListening()
      call.resolve()
    }
  }

  @PluginMethod
  fun stopSpeaking(call: PluginCall) {
    activity.runOnUiThread {
      Log.d(TAG, "stopSpeaking")
      impl.stopSpeaking()
      call.resolve()
    }
  }

  @PluginMethod
  fun stopWakeup(call: PluginCall) {
    activity.runOnUiThread {
      Log.d(TAG, "stopWakeup")
      impl.stopWakeup()
      call.resolve()
    }
  }

  /**
   * Passed to the manager as the event sink, and forwards each recognition event unchanged to
   * JavaScript listeners.
   */
  class RecognizerEventHandler(private val plugin: XfyunTalkPlugin) : (JSObject) -> Unit {
    override fun invoke(event: JSObject) {
      this.notifyEvent(event)
    }

    internal fun notifyEvent(event: JSObject) {
      this.plugin.notifyListeners(RECOGNIZER_EVENT, event)
    }
  }

  /**
   * Adapts doStartListen to the function type that withPermissionCheck runs once permissions are
   * granted.
   */
  class StartListenAction(private val plugin: XfyunTalkPlugin) : (PluginCall) -> Unit {
    override fun invoke(call: PluginCall) {
      this.invokeDoStartListen(call)
    }

    internal fun invokeDoStartListen(call: PluginCall) {
      this.plugin.doStartListen(call)
    }
  }

  class SynthesizerEventHandler(private val plugin: XfyunTalkPlugin) : (JSObject) -> Unit {
    override fun invoke(event: JSObject) {
     this.notifyEvent(event);
    }

    internal fun notifyEvent(event: JSObject) {
      this.plugin.notifyListeners(SYNTHESIZER_EVENT, event)
    }
  }

  class WakeupAction(private val plugin: XfyunTalkPlugin) : (PluginCall) -> Unit {
    override fun invoke(call: PluginCall) {
      this.invokeDoWakeupListen(call)
    }

    internal fun invokeDoWakeupListen(call: PluginCall) {
      this.plugin.doWakeupListen(call)
    }
  }

  class WakeupEventHandler(private val plugin: XfyunTalkPlugin) : (JSObject) -> Unit {
    override fun invoke(event: JSObject) {
      this.notifyEvent(event);
    }

    internal fun notifyEvent(event: JSObject) {
      this.plugin.notifyListeners(WAKEUP_EVENT, event)
    }
  }

  class PermissionCheckCallback : OnPermissionCallback {
    constructor(callback: (call: PluginCall) -> Unit, call: PluginCall) {
      this.function = callback
      this.call = call
    }

    private var function: (PluginCall) -> Unit
    private var call: PluginCall

    /**
     * Any denial rejects the call, whether or not the user chose not to be asked again.
     */
    override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
      this.call.reject("permission denied");
    }

    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
      // The action runs only when all requested permissions are granted.
      if (all) {
        this.function(this.call);
      }
    }
  }

  companion object {
    const val TAG = "XfyunTalkPlugin"

    /**
     * Event names that JavaScript code subscribes to for recognition, synthesis and wakeup events.
     */
    const val RECOGNIZER_EVENT = "recognizerEvent"
    const val SYNTHESIZER_EVENT = "synthesizerEvent"
    const val WAKEUP_EVENT= "wakeupEvent"

    const val SHARED_PREFERENCE = "CapacitorStorage"
  }

}
