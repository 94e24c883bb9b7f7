/*
 * Connects a Capacitor web app to the WeChat Android SDK. load registers an IWXAPI with the
 * wxAppID from the PayTask plugin's config when that plugin is present, and otherwise from this
 * plugin's own config. getAuthCode and launchMiniProgram send a request and keep the PluginCall in
 * lastCall. WeChat's reply arrives later as an Intent nested under EXTRA_WECHAT in the host
 * activity's new intent, which handleOnNewIntent hands to the SDK; the SDK then calls onResp,
 * which settles and clears lastCall. Only one call is held at a time, so a second request replaces
 * the pending one.
 */
package com.bratetra.plugins.wechat

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Wechat.getAuthCode
 *  - state (string): 生成授权码时填写的 state 参数
 *
 * Wechat.addListener("wx-launch")
 *  - action (string)
 *  - ext (string): 第三方附加数据 extInfo
 *
 * Wechat.launchMiniProgram
 *  - userName (string)
 *  - path (string)
 *  - type (number=0)
 * */
@CapacitorPlugin(name = "Wechat")
class WechatPlugin : Plugin(), IWXAPIEventHandler {
    companion object {
        const val EXTRA_WECHAT = "wx-extra"
        const val EVENT_WECHAT_LAUNCH = "wx-launch"

        const val TAG = "WechatPlugin"
    }

    /**
     * Stays null when no app id is configured or registerApp returns false, and both plugin
     * methods then reject at once.
     */
    private var wxApi: IWXAPI? = null

    /**
     * The call waiting for WeChat's response. It is set only after a request is sent and is
     * cleared by onResp.
     */
    private var lastCall: PluginCall? = null

    override fun load() {
        // 优先使用 PayTask 插件中的配置
        val payTask = bridge.getPlugin("PayTask")
        // When PayTask is registered its value wins, even if it is null. This plugin's own config
        // is read only when PayTask is absent.
        val wxAppId = if (payTask != null) payTask.instance.config.getString("wxAppID")
            else config.getString("wxAppID")
        when (wxAppId) {
            null -> Log.w(TAG, "未配置 wxAppId")
            else -> {
                val api = WXAPIFactory.createWXAPI(activity, wxAppId)
                // The api is kept only if registration succeeds, so wxApi is never a
                // half-initialised instance.
                if (api.registerApp(wxAppId)) wxApi = api
                else Log.e(TAG, "微信 sdk 初始化失败")
            }
        }
    }

    override fun handleOnNewIntent(intent: Intent?) {
        super.handleOnNewIntent(intent)

        // The typed getParcelable overload exists from API 33 (TIRAMISU). Older releases need the
        // deprecated untyped form.
        val wxExtra: Intent? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                intent?.extras?.getParcelable(EXTRA_WECHAT, Intent::class.java)
            else @Suppress("DEPRECATION") intent?.extras?.getParcelable<Intent>(EXTRA_WECHAT)

        // Intents without the extra, such as ordinary relaunches, are ignored. The SDK then
        // dispatches to onReq or onResp on this plugin.
        if (wxExtra != null) wxApi?.handleIntent(wxExtra, this)
    }


    @PluginMethod
    fun getAuthCode(call: PluginCall) {
        wxApi ?: run {
            call.reject("wechat api not initialized")
            return
        }

        SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            // A missing state becomes "". WeChat echoes it back in SendAuth.Resp.state, and onResp
            // returns it to JS.
            state = call.getString("state", "")
        }.let { wxApi?.sendReq(it) }
        // Kept so onResp can resolve this call with the authorization code.
        lastCall = call
    }

    @PluginMethod
    fun launchMiniProgram(call: PluginCall) {
        wxApi ?: run {
            call.reject("wechat api not initialized")
            return
        }

        val req = WXLaunchMiniProgram.Req().apply {
            userName = call.getString("userName")
            path = call.getString("path")
            // The type defaults to 0 when absent.
            miniprogramType = call.getInt("type", 0)!!
        }

        // When checkArgs fails, the call is rejected at once and any earlier lastCall is left in
        // place.
        if (req.checkArgs()) wxApi?.sendReq(req)
        else {
            call.reject("wrong param")
            return
        }
        lastCall = call
    }

    //region Wechat Sdk 回调
    override fun onReq(baseReq: BaseReq?) {
        when (baseReq) {
            is LaunchFromWX.Req -> {
                Log.e(TAG, "微信文档中说 LaunchFromWX 事件是 ios 的，不应当在 android 中触发")
            }
            is ShowMessageFromWX.Req -> {
                val msg = baseReq.message

                val data = JSObject().apply {
                    put("action", msg.messageAction)
                    put("ext", msg.messageExt)
                }

                // Passing true retains the event until a listener consumes it, so a listener added
                // after a cold start from WeChat still receives it.
                notifyListeners(
                    EVENT_WECHAT_LAUNCH,
                    data, true
                )
            }
            else -> {
                Log.d(TAG, "unhandled wechat req: ${baseReq?.type}")
            }
        }
    }

    override fun onResp(baseResp: BaseResp?) {
        if (baseResp == null) {
            Log.e(TAG, "onResp 触发，但是没有传入任何 resp")
            return
        }

        // Any nonzero errCode rejects the pending call with errStr and the code as a string,
        // whatever the response type.
        if (baseResp.errCode != 0) {
            lastCall?.reject(baseResp.errStr, baseResp.errCode.toString())
            lastCall = null
            return
        }

        when (baseResp) {
            is SendAuth.Resp -> {
                lastCall?.resolve(JSObject().apply {
                    put("code", baseResp.code)
                    put("state", baseResp.state)
                    put("lang", baseResp.lang)
                    put("country", baseResp.country)
                })
            }
            is WXLaunchMiniProgram.Resp -> {
                // 仅仅启动小程序，这里不返回数据
                lastCall?.resolve()
            }
            else -> lastCall?.reject("unexpected response type ${baseResp.type}")
        }
        // Cleared after every response, so a repeated response cannot settle the same call twice.
        lastCall = null
    }
    //endregion
}
