package payment

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginConfig
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

/**
 * Pays an order through WeChat or Alipay and settles the page's call with the outcome.
 */
class PayImpl {
    private var wxApi: IWXAPI? = null

    /**
     * Keeps the config's `wxAppID` and registers the app with WeChat.
     */
    fun initialize(activity: Activity, config: PluginConfig) {
        appId = config.getString("wxAppID")
        appId?.let { id -> wxApi = WXAPIFactory.createWXAPI(activity, id, false).takeIf { it.registerApp(id) } }
    }

    fun pay(activity: Activity, platform: PayPlatform, order: String, call: PluginCall) {
        when (platform) {
            PayPlatform.WECHAT -> payWithWechat(order, call)
            PayPlatform.ALIPAY -> Thread {
                val result = PayTask(activity).payV2(order, true)
                val data = JSObject().apply { result.forEach { (key, value) -> put(key, value) } }
                if (result["resultStatus"] == ALIPAY_SUCCESS) {
                    call.resolve(data)
                } else {
                    call.reject(result["memo"], result["resultStatus"], data)
                }
            }.start()
        }
    }

    /**
     * `order` holds WeChat's pay request fields as the merchant's server gives them.
     */
    private fun payWithWechat(order: String, call: PluginCall) {
        val api = wxApi ?: return call.reject("wechat api not initialized")
        val fields = JSONObject(order)
        val request = PayReq().apply {
            appId = fields.optString("appid", PayImpl.appId)
            partnerId = fields.getString("partnerid")
            prepayId = fields.getString("prepayid")
            packageValue = fields.optString("package", "Sign=WXPay")
            nonceStr = fields.getString("noncestr")
            timeStamp = fields.getString("timestamp")
            sign = fields.getString("sign")
        }
        pendingCall = call
        if (!api.sendReq(request)) {
            pendingCall = null
            call.reject("wechat pay request failed")
        }
    }

    companion object {
        private const val ALIPAY_SUCCESS = "9000"

        /** The WeChat app id of the PayTask config; WXPayEntryActivity opens WeChat's API with it. */
        var appId: String? = null
            private set

        private var pendingCall: PluginCall? = null

        /**
         * WeChat's answer `{code, msg}` to the pending pay request: code 0 resolves it, any other
         * code rejects it with that code.
         */
        fun onPayResult(result: JSONObject) {
            val call = pendingCall ?: return
            pendingCall = null
            val code = result.getInt("code")
            if (code == 0) {
                call.resolve(JSObject.fromJSONObject(result))
            } else {
                call.reject(result.optString("msg"), code.toString())
            }
        }
    }
}
