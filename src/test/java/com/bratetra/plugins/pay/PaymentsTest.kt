/*
 * Drives the payment, WeChat and share plugins through a real ConfiguredActivity under
 * Robolectric, with the test acting as WeChat's app. start sets the plugin configuration, installs
 * a package under WeChat's name signed with the certificate the SDK reads by reflection, and
 * registers WechatProvider. It then builds the activity and returns its controller with a
 * PageBridge for calling plugins as the page would. wechatAnswers turns a WeChat message into the
 * intent aimed at an app entry activity, and wechatSends carries such an intent through
 * WXEntryActivity into the running activity. Each test posts a plugin call, plays WeChat's reply,
 * then reads what the page received.
 */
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
import com.bratetra.mobile.MainActivity
import com.bratetra.mobile.PageBridge
import com.bratetra.plugins.pay.wxapi.WXPayEntryActivity
import com.bratetra.plugins.wechat.WechatPlugin
import com.bratetra.plugins.wechat.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** PayTask, Wechat and MobShare, with WeChat's app played by the test. */
@RunWith(RobolectricTestRunner::class)
class PaymentsTest {
    /**
     * The application Robolectric builds for each test; its shadowed package manager and queue of
     * started activities are what the helpers below work on.
     */
    private val app = RuntimeEnvironment.getApplication()

    private fun start(config: JSONObject): Pair<ActivityController<ConfiguredActivity>, PageBridge> {
        // Set ahead of buildActivity so the configuration is already in place while the activity
        // is created.
        ConfiguredActivity.plugins = config
        // WeChat's app is installed under the signing certificate that the SDK checks for, with its content provider.
        val certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }.get(null) as String
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(certificate))
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry") }
            }
        })
        // Registered under the authority the SDK queries, so launchMiniProgram's arguments reach
        // WechatProvider.query and can be checked.
        Robolectric.setupContentProvider(WechatProvider::class.java, "com.tencent.mm.sdk.comm.provider")
        PageBridge.installWebView()
        // setup() takes the activity through create, start and resume, so plugins are live before
        // any call is posted.
        val controller = Robolectric.buildActivity(ConfiguredActivity::class.java).setup()
        return controller to PageBridge.of(controller.get())
    }

    /** WeChat's provider: it keeps what the SDK asks it to launch. */
    class WechatProvider : android.content.ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: android.net.Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): android.database.Cursor? {
            if (uri.lastPathSegment == "launchWXMiniprogram") launched = args!!.toList()
            return null
        }
        override fun getType(uri: android.net.Uri) = null
        override fun insert(uri: android.net.Uri, values: android.content.ContentValues?) = null
        override fun delete(uri: android.net.Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: android.net.Uri, values: android.content.ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            @Volatile var launched: List<String>? = null
        }
    }

    /** WeChat's app answers: it sends the message to the app's entry activity, as the SDK has it do. */
    private fun wechatAnswers(entry: String, toBundle: (Bundle) -> Unit): Intent {
        // Reports WeChat's package name, so the message is sent as coming from WeChat rather than
        // from the app.
        val wechat = object : ContextWrapper(app) {
            override fun getPackageName() = "com.tencent.mm"
        }
        MMessageActV2.send(wechat, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = "${app.packageName}.wxapi.$entry"
            bundle = Bundle().also {
                toBundle(it)
                // Put after toBundle, so a message's own fields cannot replace the token that
                // marks the bundle as WeChat's.
                it.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
            }
        })
        // Drains started activities until the one aimed at the entry class, discarding earlier
        // starts; first throws NoSuchElementException if the queue empties without it.
        return generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className?.endsWith(entry) == true }
    }

    @Test
    fun paysWithWechatAndAlipay() {
        val (_, page) = start(JSONObject().put("PayTask", JSONObject().put("wxAppID", "wx0123456789")).put("Wechat", JSONObject()))
        val order = JSONObject().put("partnerid", "p").put("prepayid", "wx1").put("noncestr", "n").put("timestamp", "1").put("sign", "s")
        // post only sends the call and returns its id; the answer is read later with page.next,
        // since it arrives only after WeChat replies. plat 1 takes the WeChat path and plat 0 the
        // Alipay one.
        val id = page.post("PayTask", "start", JSONObject().put("plat", 1).put("order", order.toString()))
        // Waits until the plugin has started WeChat, so the reply comes after the request; peek
        // leaves the start queued for wechatAnswers to drain.
        PageBridge.until { shadowOf(app).peekNextStartedActivity() }
        val answer = wechatAnswers("WXPayEntryActivity", PayResp().apply { errCode = -2; errStr = "cancelled" }::toBundle)
        // Creating the entry activity with the reply hands the PayResp to the plugin; its errCode
        // -2 comes back to the page as code "-2".
        Robolectric.buildActivity(WXPayEntryActivity::class.java, answer).create()
        val paid = page.next(id)
        assertEquals("-2", paid.code)

        // With nothing set through answerWith, payV2 answers resultStatus 6001, which the plugin
        // reports as the code.
        assertEquals("6001", page.call("PayTask", "start", JSONObject().put("plat", 0).put("order", "o=1")).code)
        PayTask.answerWith(mapOf("resultStatus" to "9000", "memo" to "", "result" to "ok"))
        assertEquals("ok", page.call("PayTask", "start", JSONObject().put("plat", 0).put("order", "o=1")).data.getString("result"))
        // The answer is static, so it is cleared to keep later tests on the unpaid answer.
        PayTask.answerWith(null)
    }

    /** WeChat sends to the app's WXEntryActivity, which relays it to MainActivity, already running. */
    private fun wechatSends(controller: ActivityController<ConfiguredActivity>, toBundle: (Bundle) -> Unit) {
        Robolectric.buildActivity(WXEntryActivity::class.java, wechatAnswers("WXEntryActivity", toBundle)).create()
        // The relay is the started intent carrying EXTRA_WECHAT; other starts ahead of it are
        // dropped.
        val relayed = generateSequence { shadowOf(app).nextStartedActivity }.first { it.hasExtra(WechatPlugin.EXTRA_WECHAT) }
        assertEquals(MainActivity::class.java.name, relayed.component?.className)
        // newIntent delivers the relay to the running activity, as onNewIntent would on a device.
        controller.newIntent(relayed)
    }

    @Test
    fun signsInAndLaunchesMiniProgramsThroughWechat() {
        val (controller, page) = start(JSONObject().put("PayTask", JSONObject().put("wxAppID", "wx0123456789")).put("Wechat", JSONObject()))
        // Listened for before WeChat sends ShowMessageFromWX at the end, so the event is caught.
        val launch = page.listen("Wechat", "wx-launch")
        // Each pair is WeChat's auth reply and what the page gets: success resolves with code,
        // state, lang and country; errCode -4 rejects with errStr and the code in parentheses.
        for ((resp, answer) in listOf(
            SendAuth.Resp().apply { code = "c1"; state = "s1"; lang = "zh_CN"; country = "CN" } to "resolved {\"code\":\"c1\",\"state\":\"s1\",\"lang\":\"zh_CN\",\"country\":\"CN\"}",
            SendAuth.Resp().apply { errCode = -4; errStr = "denied" } to "rejected denied (-4)",
        )) {
            val auth = page.post("Wechat", "getAuthCode", JSONObject().put("state", "s1"))
            // Polls until WeChat's own activity was started, consuming other starts on the way.
            val asked = PageBridge.until { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.packageName == "com.tencent.mm" } }
            assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", asked.component?.className)
            // Plugin calls run in turn on one thread: once this one answers, getAuthCode has finished.
            assertEquals("wrong param", page.call("Wechat", "launchMiniProgram").message)
            wechatSends(controller, resp::toBundle)
            assertEquals(answer, page.next(auth).toString())
        }

        // The type 1 reaches the provider as the string "1".
        val mini = page.post("Wechat", "launchMiniProgram", JSONObject().put("userName", "gh_1").put("path", "pages/a").put("type", 1))
        // Only the first four query arguments are compared; any further ones are ignored.
        assertEquals(listOf("wx0123456789", "gh_1", "pages/a", "1"), PageBridge.until { WechatProvider.launched }.take(4))
        assertEquals("wrong param", page.call("Wechat", "launchMiniProgram").message)
        // An empty response keeps errCode 0, which resolves the launch as a success.
        wechatSends(controller, WXLaunchMiniProgram.Resp()::toBundle)
        assertTrue(page.next(mini).success)

        wechatSends(controller, ShowMessageFromWX.Req().apply { message = WXMediaMessage().apply { messageAction = "open"; messageExt = "tour=1" } }::toBundle)
        assertEquals("{\"action\":\"open\",\"ext\":\"tour=1\"}", page.next(launch).data.toString())
    }

    @Test
    fun rejectsEveryWechatCallWithoutAnAppId() {
        // PayTask's config has no wxAppID here, so the WeChat API is never set up and each Wechat
        // call rejects.
        val (_, page) = start(JSONObject().put("PayTask", JSONObject()).put("Wechat", JSONObject()))
        assertEquals("wechat api not initialized", page.call("Wechat", "getAuthCode").message)
        assertEquals("wechat api not initialized", page.call("Wechat", "launchMiniProgram").message)
    }

    @Test
    fun sharesThroughShareSdk() {
        val (_, page) = start(JSONObject().put("MobShare", JSONObject()))
        // imageArray is given as one string but comes back as a one-element array, while
        // customFlag stays an array.
        val shared = page.call("MobShare", "share", JSONObject().put("platform", "Wechat")
            .put("param", JSONObject().put("title", "t").put("imageArray", "a.png").put("customFlag", JSONArray().put("x").put("y"))))
        assertEquals("[\"a.png\"]", shared.data.getJSONArray("imageArray").toString())
        assertEquals("[\"x\",\"y\"]", shared.data.getJSONArray("customFlag").toString())
        assertEquals("t", shared.data.getString("title"))
        // For Wechat, isClientValid rejects with "unavailable", while authorize and
        // submitPolicyGrantResult succeed.
        assertEquals("unavailable", page.call("MobShare", "isClientValid", JSONObject().put("platform", "Wechat")).message)
        assertTrue(page.call("MobShare", "authorize", JSONObject().put("platform", "Wechat")).success)
        assertTrue(page.call("MobShare", "submitPolicyGrantResult").success)
    }
}
