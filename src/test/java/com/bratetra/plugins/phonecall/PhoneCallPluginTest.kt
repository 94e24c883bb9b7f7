/*
 * Checks the PhoneCall plugin through the page bridge under Robolectric. With CALL_PHONE granted,
 * callNumber starts an ACTION_CALL intent for a tel: URI of the given number, and it fails when no
 * number is sent. Without the grant, the request waits on the permission prompt and fails once the
 * user refuses.
 */
package com.bratetra.plugins.phonecall

import android.Manifest
import android.content.Intent
import com.bratetra.mobile.PageBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneCallPluginTest {
    private val controller = PageBridge.start()
    private val activity = controller.get()
    private val page = PageBridge.of(activity)

    @Test
    fun callsTheNumberOnceGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        val answer = page.call("PhoneCall", "callNumber", JSONObject().put("number", "10086"))
        assertEquals(true, answer.success)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, intent.action)
        assertEquals("tel:10086", intent.dataString)

        val missing = page.call("PhoneCall", "callNumber")
        assertEquals("number is required", missing.message)
    }

    @Test
    fun rejectsWhenTheUserDenies() {
        val id = page.post("PhoneCall", "callNumber", JSONObject().put("number", "10086"))
        // No permission was granted in this test, so the prompt is expected to ask for exactly
        // CALL_PHONE before the posted request gets its answer.
        assertEquals(listOf(Manifest.permission.CALL_PHONE), PageBridge.deny(activity))
        assertEquals("callNumber permission denied", page.next(id).message)
    }
}
