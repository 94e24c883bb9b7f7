/*
 * Receives the WeChat SDK's callback intents and lets IWXAPI dispatch them to onReq or onResp. Pay
 * results are forwarded to PayImpl as a JSON object with code and msg. The activity finishes after
 * every callback, so it does not stay on screen.
 */
package com.bratetra.plugins.pay.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject
import payment.PayImpl

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    /**
     * Lazy so the API is created on first handleIntent, after the activity exists, using whatever
     * PayImpl.appId holds at that moment.
     */
    private val api: IWXAPI by lazy { WXAPIFactory.createWXAPI(this, PayImpl.appId, false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        // setIntent keeps getIntent() pointing at the newest delivery for a reused activity.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        if (resp != null && resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            PayImpl.onPayResult(JSONObject().apply {
                put("code", resp.errCode)
                put("msg", resp.errStr)
            })
        }
        finish()
    }
}
