package com.bratetra.plugins.navigation

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import com.bratetra.mobile.ConfiguredActivity
import com.bratetra.mobile.Hosts
import com.bratetra.mobile.PageBridge
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ContentServer

@RunWith(RobolectricTestRunner::class)
class NavigationPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = PageBridge.start().get()
    private val page = PageBridge.of(activity)
    private val server = ContentServer(JSONObject("""{
        "points": [{"name": "钟楼", "relationId": "r1", "bluetoothDevice": "AA:BB:CC:DD:EE:01", "deviceSignal": -70,
                    "commentaries": [{"descriptionId": "c1"}]}],
        "commentaries": {"c1": {"descriptionId": "c1", "content": ["始建于明代"]}}
    }""")).apply { start() }

    @After
    fun stopServer() = server.stop()

    private fun start() = page.call("Navigation", "start", JSONObject().put("url", server.url).put("clearHistory", true))

    @Test
    fun checksWhatTheTourNeedsFirst() {
        ConfiguredActivity.plugins = JSONObject().put("Navigation", JSONObject())
        val alone = PageBridge.of(Robolectric.buildActivity(ConfiguredActivity::class.java).setup().get())
        assertEquals("XfyunTalk not found", alone.call("Navigation", "start", JSONObject().put("url", server.url)).message)

        Hosts.forgetSynthesizer()
        assertEquals("SpeechSynthesizer not initialized", start().message)
        page.call("XfyunTalk", "manuallyInit")
        assertEquals("location permission not granted", start().message)
    }

    @Test
    fun speaksTheCommentaryOfANearBeacon() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        page.call("XfyunTalk", "manuallyInit")
        shadowOf(Hosts.bluetooth).setEnabled(false)
        val started = page.post("Navigation", "start", JSONObject().put("url", server.url).put("clearHistory", true))
        val request = PageBridge.until { shadowOf(activity).peekNextStartedActivityForResult() }
        shadowOf(Hosts.bluetooth).setEnabled(true)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)

        // Android starts the service that the plugin asked for.
        val intent = PageBridge.until {
            generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component!!.className == NavigationService::class.java.name }
        }
        assertEquals(server.url, intent.getStringExtra("baseUrl"))
        assertTrue(page.next(started).success)
        val service = Robolectric.buildService(NavigationService::class.java, intent).create().startCommand(0, 1).get()
        assertEquals(83661, shadowOf(service).lastForegroundNotificationId)

        val messages = page.listen("Navigation", "Message")
        Hosts.scanning()
        Hosts.deliver(Hosts.beacon("AA:BB:CC:DD:EE:02", 0x1803, -50))
        Hosts.deliver(Hosts.beacon("AA:BB:CC:DD:EE:01", 0x180F, -50))
        // Weaker than the point's deviceSignal.
        Hosts.deliver(Hosts.beacon("AA:BB:CC:DD:EE:01", 0x1803, -80))
        PageBridge.idle()
        assertEquals(null, page.answered(messages))
        Hosts.deliver(Hosts.beacon("AA:BB:CC:DD:EE:01", 0x1803, -60))
        assertEquals("{\"type\":\"onSpeakBegin\",\"relationId\":\"r1\"}", page.next(messages).data.toString())
        assertEquals("r1", page.call("Navigation", "getCurrentSpeak").data.getString("relationId"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals("onCompleted", page.next(messages).data.getString("type"))
        assertFalse(page.call("Navigation", "getCurrentSpeak").data.has("relationId"))

        // Spoken in the last 12 hours: not again.
        Hosts.deliver(Hosts.beacon("AA:BB:CC:DD:EE:01", 0x1803, -60))
        PageBridge.idle()
        assertEquals(null, page.answered(messages))

        assertTrue(page.call("Navigation", "stop").success)
        assertEquals(NavigationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun asksToIgnoreBatteryOptimizationsUntilRefused() {
        val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
        val id = page.post("Navigation", "requestIgnoreBatteryOptimizations")
        val request = PageBridge.until { shadowOf(activity).peekNextStartedActivityForResult() }
        assertEquals("package:com.bratetra.mobile", request.intent.dataString)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, Intent())
        assertEquals("permission denied", page.next(id).message)
        assertEquals("permission denied", page.call("Navigation", "requestIgnoreBatteryOptimizations").message)

        power.setIgnoringBatteryOptimizations(app.packageName, true)
        assertTrue(page.call("Navigation", "requestIgnoreBatteryOptimizations", JSONObject().put("force", true)).success)
    }
}
