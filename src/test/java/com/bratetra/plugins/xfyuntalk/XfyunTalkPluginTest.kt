/*
 * Exercises the XfyunTalk plugin through the page bridge. Speaking fails with code -1 until
 * manuallyInit has set up the speech SDK, then reports begin, pause, resume and completion in that
 * order. Listening and wake-up report their sessions once the listed permissions are granted. A
 * refused permission rejects the request, also after a usage explanation was dismissed.
 */
package com.bratetra.plugins.xfyuntalk

import android.Manifest
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.bratetra.mobile.ConfiguredActivity
import com.bratetra.mobile.Hosts
import com.bratetra.mobile.PageBridge
import com.iflytek.cloud.SpeechSynthesizer
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class XfyunTalkPluginTest {
    private val activity = PageBridge.start().get()
    private val page = PageBridge.of(activity)
    private val permissions = arrayOf(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
    )

    /**
     * Reads the answers already waiting on a listener until the first null ends the sequence,
     * keeping each type, so the list shows the order the events came in.
     */
    private fun types(listener: String) = generateSequence { page.answered(listener) }.map { it.data.getString("type") }.toList()

    @Test
    fun speaksOnceInitialized() {
        Hosts.forgetSynthesizer()
        val events = page.listen("XfyunTalk", "synthesizerEvent")
        val early = page.call("XfyunTalk", "startSpeaking", JSONObject().put("text", "你好"))
        assertEquals("-1", early.code)

        assertTrue(page.call("XfyunTalk", "manuallyInit").success)
        assertTrue(page.call("XfyunTalk", "startSpeaking", JSONObject().put("text", "你好").put("voice_name", "xiaoyan")).success)
        assertEquals("xiaoyan", SpeechSynthesizer.getSynthesizer().getParameter("voice_name"))
        assertTrue(page.call("XfyunTalk", "pauseSpeaking").success)
        assertTrue(page.call("XfyunTalk", "resumeSpeaking").success)
        // The text has two characters, so at 200 ms each the utterance ends 400 ms after resume.
        // Pausing at once keeps the full 400 ms, and idling one second runs the completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("onSpeakBegin", "onSpeakPaused", "onSpeakResumed", "onCompleted"), types(events))
        assertTrue(page.call("XfyunTalk", "stopSpeaking").success)
    }

    @Test
    fun listensAndWakesUpWithPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        page.call("XfyunTalk", "manuallyInit")
        val recognizer = page.listen("XfyunTalk", "recognizerEvent")
        val wakeup = page.listen("XfyunTalk", "wakeupEvent")
        assertTrue(page.call("XfyunTalk", "startListen", JSONObject().put("language", "zh_cn")).success)
        assertTrue(page.call("XfyunTalk", "startWakeup", JSONObject().put("ivw_threshold", "0:1450")).success)
        // The recognizer posts its begin and end to the main looper, so its events are only read
        // after PageBridge.idle.
        PageBridge.idle()
        assertEquals(listOf("onBeginOfSpeech", "onEndOfSpeech"), types(recognizer))
        assertEquals(listOf("onBeginOfSpeech", "onEvent"), types(wakeup))
        assertTrue(page.call("XfyunTalk", "stopListen").success)
        assertTrue(page.call("XfyunTalk", "stopWakeup").success)
    }

    @Test
    fun rejectsListeningWithoutPermission() {
        val id = page.post("XfyunTalk", "startListen")
        PageBridge.deny(activity)
        assertEquals("permission denied", page.next(id).message)
    }

    @Test
    fun asksForPermissionOnceTheUsageIsDismissed() {
        // The usage text is expected to bring up an explanation dialog first. Cancelling it should
        // still lead to the system prompt, which deny then refuses.
        ConfiguredActivity.plugins = JSONObject().put("XfyunTalk", JSONObject().put("usage_RECORD_AUDIO", "需要录音权限以便识别语音"))
        val configured = Robolectric.buildActivity(ConfiguredActivity::class.java).setup().get()
        val page = PageBridge.of(configured)
        val id = page.post("XfyunTalk", "startListen")
        PageBridge.until { ShadowDialog.getLatestDialog() as AlertDialog? }.cancel()
        PageBridge.deny(configured)
        assertEquals("permission denied", page.next(id).message)
    }
}
