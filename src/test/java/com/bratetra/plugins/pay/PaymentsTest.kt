package com.bratetra.plugins.pay

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.alipay.sdk.app.PayTask
import com.bratetra.mobile.ConfiguredActivity
import com.bratetra.mobile.PageBridge
import com.bratetra.plugins.pay.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** PayTask, Wechat and MobShare, with WeChat's app played by the test. */
@RunWith(RobolectricTestRunner::class)
class PaymentsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun start(config: JSONObject): Pair<org.robolectric.android.controller.ActivityController<ConfiguredActivity>, PageBridge> {
        ConfiguredActivity.plugins = config
        // WeChat's app is installed; its signature is not WeChat's, so only the SDK's unchecked API accepts it.
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature("00"))
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry") }
            }
        })
        PageBridge.installWebView()
        val controller = Robolectric.buildActivity(ConfiguredActivity::class.java).setup()
        return controller to PageBridge.of(controller.get())
    }

    /** WeChat's app answers: it sends the response to the app's entry activity, as the SDK has it do. */
    private fun wechatAnswers(entry: String, resp: BaseResp): Intent {
        val wechat = object : ContextWrapper(app) {
            override fun getPackageName() = "com.tencent.mm"
        }
        MMessageActV2.send(wechat, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = "${app.packageName}.wxapi.$entry"
            bundle = Bundle().also {
                resp.toBundle(it)
                it.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
            }
        })
        return generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className?.endsWith(entry) == true }
    }

    @Test
    fun paysWithWechatAndAlipay() {
        val (_, page) = start(JSONObject().put("PayTask", JSONObject().put("wxAppID", "wx0123456789")).put("Wechat", JSONObject()))
        val order = JSONObject().put("partnerid", "p").put("prepayid", "wx1").put("noncestr", "n").put("timestamp", "1").put("sign", "s")
        val id = page.post("PayTask", "start", JSONObject().put("plat", 1).put("order", order.toString()))
        PageBridge.until { shadowOf(app).peekNextStartedActivity() }
        val answer = wechatAnswers("WXPayEntryActivity", PayResp().apply { errCode = -2; errStr = "cancelled" })
        Robolectric.buildActivity(WXPayEntryActivity::class.java, answer).create()
        val paid = page.next(id)
        assertEquals("-2", paid.code)

        assertEquals("6001", page.call("PayTask", "start", JSONObject().put("plat", 0).put("order", "o=1")).code)
        PayTask.answerWith(mapOf("resultStatus" to "9000", "memo" to "", "result" to "ok"))
        assertEquals("ok", page.call("PayTask", "start", JSONObject().put("plat", 0).put("order", "o=1")).data.getString("result"))
        PayTask.answerWith(null)
    }

    @Test
    fun rejectsEveryWechatCallUnlessRegistered() {
        val (_, page) = start(JSONObject().put("PayTask", JSONObject().put("wxAppID", "wx0123456789")).put("Wechat", JSONObject()))
        assertEquals("wechat api not initialized", page.call("Wechat", "getAuthCode").message)
        assertEquals("wechat api not initialized", page.call("Wechat", "launchMiniProgram").message)
    }

    @Test
    fun sharesThroughShareSdk() {
        val (_, page) = start(JSONObject().put("MobShare", JSONObject()))
        val shared = page.call("MobShare", "share", JSONObject().put("platform", "Wechat")
            .put("param", JSONObject().put("title", "t").put("imageArray", "a.png").put("customFlag", JSONArray().put("x").put("y"))))
        assertEquals("[\"a.png\"]", shared.data.getJSONArray("imageArray").toString())
        assertEquals("[\"x\",\"y\"]", shared.data.getJSONArray("customFlag").toString())
        assertEquals("t", shared.data.getString("title"))
        assertEquals("unavailable", page.call("MobShare", "isClientValid", JSONObject().put("platform", "Wechat")).message)
        assertTrue(page.call("MobShare", "authorize", JSONObject().put("platform", "Wechat")).success)
        assertTrue(page.call("MobShare", "submitPolicyGrantResult").success)
    }
}
