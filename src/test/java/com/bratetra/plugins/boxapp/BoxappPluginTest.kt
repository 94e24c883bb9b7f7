/*
 * Checks that the Boxapp plugin launches BoxappActivity. That activity builds its own Capacitor
 * bridge with a server URL and a set of plugins. The "enable app" extra in the intent decides
 * whether the App plugin is among them.
 */
package com.bratetra.plugins.boxapp

import com.bratetra.mobile.PageBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BoxappPluginTest {
    @Test
    fun runsTheAppInItsOwnBridge() {
        val activity = PageBridge.start().get()
        val page = PageBridge.of(activity)
        // Posted, not called, because the activity start is what the test waits for; the answer is
        // read afterwards.
        val id = page.post("Boxapp", "runApplication")
        val intent = PageBridge.until { shadowOf(activity).nextStartedActivity }
        assertTrue(page.next(id).success)
        assertEquals(BoxappActivity::class.java.name, intent.component!!.className)

        // The started intent is replayed into a real BoxappActivity to inspect the bridge it
        // builds.
        val box = Robolectric.buildActivity(BoxappActivity::class.java, intent).setup().get()
        assertEquals("http://devserver.example:5173/", box.bridge.serverUrl)
        assertNotNull(box.bridge.getPlugin("App"))
        assertNotNull(box.bridge.getPlugin("Geolocation"))

        // With "enable app" false, the App plugin is left out while Geolocation stays.
        intent.putExtra("enable app", false)
        val plain = Robolectric.buildActivity(BoxappActivity::class.java, intent).setup().get()
        assertNull(plain.bridge.getPlugin("App"))
        assertNotNull(plain.bridge.getPlugin("Geolocation"))
    }
}
