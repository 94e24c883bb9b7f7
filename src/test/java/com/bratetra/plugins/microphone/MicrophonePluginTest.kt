package com.bratetra.plugins.microphone

import android.Manifest
import com.bratetra.mobile.PageBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MicrophonePluginTest {
    private val activity = PageBridge.start().get()
    private val page = PageBridge.of(activity)

    @Test
    fun recordsIntoTheCacheUntilStopped() {
        assertEquals("not started", page.call("Microphone", "stopRecording").message)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(page.call("Microphone", "startRecording").success)
        val stopped = page.call("Microphone", "stopRecording")
        assertTrue(stopped.data.getString("path")!!.startsWith(activity.cacheDir.absolutePath))
        // The shadow recorder writes no audio, so its length can't be read.
        assertEquals(-1, stopped.data.getInt("duration"))
        assertEquals("not started", page.call("Microphone", "stopRecording").message)
    }

    @Test
    fun rejectsWithoutTheMicrophone() {
        val id = page.post("Microphone", "startRecording")
        PageBridge.deny(activity)
        assertEquals("microphone permission not granted", page.next(id).message)
    }
}
