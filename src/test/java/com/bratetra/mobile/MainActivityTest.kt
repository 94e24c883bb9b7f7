/*
 * Starts the real MainActivity through PageBridge.start and checks that its bridge loaded the
 * local page and registered the app's plugins. It reads the Bridge's private plugin map by
 * reflection, prints the page and the sorted plugin ids, and asserts on both.
 */
package com.bratetra.mobile

import com.getcapacitor.Bridge
import com.getcapacitor.PluginHandle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start: run alone, it prints the page it loaded and the plugins the bridge registered. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsTheBridgeWithEveryPlugin() {
        val activity = PageBridge.start().get()
        val bridge = activity.bridge
        // The bridge keeps its plugins in a private map keyed by plugin id, reachable here only by
        // reflection.
        val plugins = Bridge::class.java.getDeclaredField("plugins").apply { isAccessible = true }
            .get(bridge) as Map<*, *>
        val url = shadowOf(bridge.webView).lastLoadedUrl
        println("MainActivity created; page loaded: $url")
        println("plugins registered: " + plugins.keys.map { it.toString() }.sorted().joinToString(", "))
        assertEquals("https://localhost", url)
        // containsAll allows the bridge to register more than the sixteen app plugins listed in
        // APP_PLUGINS.
        assertTrue(plugins.keys.containsAll(APP_PLUGINS))
        // The handle stored under an id must report that same id.
        assertEquals("PhoneCall", (plugins["PhoneCall"] as PluginHandle).id)
    }

    companion object {
        val APP_PLUGINS = listOf("ApkTool", "Beacon", "Boxapp", "DeviceMotion", "FileUtil", "Geolocation", "ImagePicker", "Microphone", "MobShare", "Navigation", "PayTask", "PhoneCall", "Updater", "WakeWord", "Wechat", "XfyunTalk")
    }
}
