package app.gecko

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.WebView
import app.system.SystemSession
import com.bratetra.android.webengine.gecko.GeckoEngineView
import com.bratetra.android.webengine.system.SystemEngineView
import com.bratetra.mobile.PageBridge
import com.getcapacitor.BridgeActivity
import com.getcapacitor.CapConfig
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSessionSettings
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.MediaCallback
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.MediaSource
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AlertPrompt
import org.mozilla.geckoview.WebExtension
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The example of the engine layer. Its activity does the part of the bridge that would load it:
 * the app's page shown in GeckoView, served over http, its messages handled by Capacitor.
 */
@RunWith(RobolectricTestRunner::class)
class EngineLayerTest {
    class GeckoBridgeActivity : BridgeActivity() {
        lateinit var view: GeckoEngineView
        lateinit var session: GeckoEngineSession
        lateinit var address: String

        override fun onCreate(savedInstanceState: Bundle?) {
            config = CapConfig.Builder(this).setAndroidScheme("http").setAppendedUserAgentString("Bratetra/1.0").create()
            super.onCreate(savedInstanceState)
            val provider = GeckoEngineProvider(this)
            provider.initRuntime(false)
            view = provider.createView() as GeckoEngineView
            session = provider.createSession(config) as GeckoEngineSession
            session.attachBridge(bridge, object : MessageHandler(bridge, bridge.webView, null) {
                override fun sendResponseMessage(call: PluginCall, successResult: PluginResult?, errorResult: PluginResult?) {
                    val data = JSONObject().put("callbackId", call.callbackId).put("success", errorResult == null)
                        .put("data", successResult?.let { JSONObject(it.toString()) })
                    session.evaluateJavascript("window.Capacitor.fromNative($data)")
                }
            })
            address = session.startServer(bridge)
            view.setSession(session)
            session.loadUrl(address)
        }
    }

    @Test
    fun showsTheAppThroughGeckoView() {
        PageBridge.installWebView()
        val taken = ServerSocket(22081, 1, InetAddress.getByName("localhost"))
        val activity = Robolectric.buildActivity(GeckoBridgeActivity::class.java).setup().get()
        taken.close()
        assertTrue(activity.address.startsWith("http://localhost:"))
        assertNotEquals("http://localhost:22081", activity.address)
        assertTrue(URL(activity.address + "/").readText().contains("<h1>Bratetra</h1>"))

        val gecko = activity.session.session
        assertEquals(GeckoSession.getDefaultUserAgent() + " Bratetra/1.0", gecko.settings.userAgentOverride)

        // The built-in extension opens its port, and the page calls a plugin through it.
        var extension: WebExtension? = null
        GeckoEngineProvider.runtime!!.webExtensionController.ensureBuiltIn("resource://android/assets/gecko-bridge/", "ydkf@bratetra.com")
            .accept { extension = it }
        val port = WebExtension.Port("capacitorBridge", null)
        gecko.webExtensionController.getMessageDelegate(extension!!, "capacitorBridge")!!.onConnect(port)
        port.delegate!!.onPortMessage(JSONObject().put("type", "message").put("callbackId", "cb1").put("pluginId", "WebView")
            .put("methodName", "getServerBasePath").put("options", JSONObject()), port)
        val answer = PageBridge.until { port.posted.firstOrNull() }
        assertEquals("eval", answer.getString("type"))
        assertTrue(answer.getString("code").startsWith("window.Capacitor.fromNative({\"callbackId\":\"cb1\",\"success\":true"))

        // An alert completes once its dialog is dismissed.
        var dismissed = false
        gecko.promptDelegate!!.onAlertPrompt(gecko, AlertPrompt("title", "hello")).accept { dismissed = true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("hello", shadowOf(dialog).message)
        assertFalse(dismissed)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        PageBridge.idle()
        assertTrue(dismissed)

        // The camera: only for http://localhost pages, and only with the permission.
        val outcomes = mutableListOf<String>()
        val callback = object : MediaCallback {
            override fun grant(video: MediaSource?, audio: MediaSource?) { outcomes.add("granted ${video?.id}") }
            override fun reject() { outcomes.add("rejected") }
        }
        val camera = arrayOf(MediaSource("camera0"))
        gecko.permissionDelegate!!.onMediaPermissionRequest(gecko, "https://localhost/", camera, null, callback)
        for (answerGiven in listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            gecko.permissionDelegate!!.onMediaPermissionRequest(gecko, "http://localhost:22082/", camera, null, callback)
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(answerGiven))
        }
        assertEquals(listOf("rejected", "rejected", "granted camera0"), outcomes)

        // Back history, and a killed session that comes back with it.
        assertFalse(activity.view.isActive())
        activity.session.loadUrl(activity.address + "/about.html")
        assertTrue(activity.view.isActive())
        gecko.close()
        gecko.contentDelegate!!.onKill(gecko)
        assertTrue(gecko.isOpen)
        assertTrue(activity.view.isActive())
        activity.view.pause()
        assertFalse(activity.view.isActive())
    }

    @Test
    fun givesNoAddressWhenNoPortIsFree() {
        val activity = PageBridge.start().get()
        // Every port that the three tries can reach.
        val taken = (22081..24127).mapNotNull { runCatching { ServerSocket(it, 1, InetAddress.getByName("localhost")) }.getOrNull() }
        try {
            assertThrows(IOException::class.java) { GeckoEngineSession(GeckoSession(GeckoSessionSettings())).startServer(activity.bridge) }
        } finally {
            taken.forEach { it.close() }
        }
    }

    @Test
    fun showsTheAppThroughTheSystemWebView() {
        val activity = PageBridge.start().get()
        val webView = WebView(activity)
        val view = SystemEngineView(activity)
        view.setSession(SystemSession(webView))
        assertEquals(webView, view.getChildAt(0))
        // The WebView's renderer keeps the history of the pages it loaded.
        shadowOf(webView).pushEntryToHistory("https://localhost/")
        assertFalse(view.isActive())
        shadowOf(webView).pushEntryToHistory("https://localhost/about.html")
        assertTrue(view.isActive())
        view.pause()
        assertFalse(view.isActive())
    }
}
