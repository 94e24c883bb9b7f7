/*
 * Drives the WakeWord plugin through the page bridge. A model file that does not exist is refused,
 * and so is listening without a loaded model. A model copied from the app's assets lets listening
 * report begin, result and end events. Recording a speaker waits on the microphone permission and
 * then reports the saved speaker path.
 */
package com.bratetra.plugins.wakeword

import android.Manifest
import com.bratetra.mobile.PageBridge
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The native detector is the stand-in in stubs/native, loaded through JNA. */
@RunWith(RobolectricTestRunner::class)
class WakeWordPluginTest {
    private val activity = PageBridge.start().get()
    private val page = PageBridge.of(activity)

    @Test
    fun loadsAModelFromTheAssetsAndListens() {
        val missing = File(activity.filesDir, "none.bin").path
        assertEquals("can not load model: $missing", page.call("WakeWord", "loadModel", JSONObject().put("path", missing)).message)
        // The microphone is granted first, so the refusal that follows can only come from the
        // missing model.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("model not loaded", page.call("WakeWord", "startListen").message)

        // The asset is expected to land under filesDir at the same relative path.
        assertTrue(page.call("WakeWord", "loadModel", JSONObject().put("assets", "public/index.html").put("version", 2)).success)
        assertTrue(File(activity.filesDir, "public/index.html").isFile)

        val events = page.listen("WakeWord", "wakeupEvent")
        assertTrue(page.call("WakeWord", "startListen").success)
        assertEquals("onBegin", page.next(events).data.getString("type"))
        val result = page.next(events).data
        assertEquals("onResult", result.getString("type"))
        assertEquals(0.0, result.getJSONObject("data").getJSONObject("score").getDouble("score"), 0.0)
        assertTrue(page.call("WakeWord", "stopListen").success)
        assertEquals("onEnd", page.next(events).data.getString("type"))
    }

    @Test
    fun recordsASpeaker() {
        assertEquals("model path is required", page.call("WakeWord", "recordSpeaker").message)
        val model = File(activity.filesDir, "model.bin").apply { writeText("model") }
        page.call("WakeWord", "loadModel", JSONObject().put("path", model.path))
        val speaker = File(activity.filesDir, "speaker.bin").path
        // RECORD_AUDIO is not granted yet, so the posted request stays open until the prompt is
        // refused.
        val denied = page.post("WakeWord", "recordSpeaker", JSONObject().put("model", speaker))
        PageBridge.deny(activity)
        assertEquals("permission denied", page.next(denied).message)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val events = page.listen("WakeWord", "recordEvent")
        // The path sent as model is expected back as speaker in the recordEvent answer.
        assertTrue(page.call("WakeWord", "recordSpeaker", JSONObject().put("model", speaker)).success)
        assertEquals(speaker, page.next(events).data.getString("speaker"))
    }
}
