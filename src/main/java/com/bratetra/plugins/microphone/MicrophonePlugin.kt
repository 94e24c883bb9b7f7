/*
 * Records audio for JavaScript: startRecording asks for RECORD_AUDIO and then starts the
 * AudioRecorder, and stopRecording stops it and returns the file's absolute path with its duration
 * in seconds. One recorder instance, created on first use, serves both calls, so a stop only
 * yields a file after a start.
 */
package com.bratetra.plugins.microphone

import android.Manifest
import android.media.MediaPlayer

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod

import recorder.AudioRecorder

import java.io.IOException

import com.getcapacitor.annotation.CapacitorPlugin

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions

@CapacitorPlugin(name = "Microphone")
class MicrophonePlugin : Plugin() {
    companion object {
        const val TAG = "MicrophonePlugin"
    }

    /**
     * Lazy, so context is read on first access rather than while the plugin is being constructed.
     */
    private val impl: AudioRecorder by lazy {
        AudioRecorder(context)
    }

    /**
     * Only an IOException from start is turned into a rejection carrying its message.
     */
    private fun doStartRecording(call: PluginCall) {
        try {
            impl.start()
            call.resolve()
        } catch (e: IOException) {
            call.reject(e.message)
        }
    }

    // Returns the duration in seconds, or -1 when the file cannot be read
    private fun getAudioFileDuration(path: String): Int {
        return try {
            val mediaPlayer = MediaPlayer()
            try {
                mediaPlayer.setDataSource(path)
                mediaPlayer.prepare()
                // Integer division truncates, so 2999 ms reports 2 seconds.
                mediaPlayer.duration / 1000
            } finally {
                // Release runs even when setDataSource or prepare throws, and the outer catch then
                // turns that failure into -1.
                mediaPlayer.release()
            }
        } catch (_: Exception) {
            -1
        }
    }

    @PluginMethod
    fun startRecording(call: PluginCall) {
        XXPermissions.with(activity)
            .permission(Manifest.permission.RECORD_AUDIO)
            .request(object : OnPermissionCallback {
                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    call.reject("microphone permission not granted")
                }

                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (allGranted) {
                        doStartRecording(call)
                    }
                }
            })
    }

    @PluginMethod
    fun stopRecording(call: PluginCall) {
        try {
            val file = impl.stop()
            if (file != null) {
                val result = JSObject()
                result.put("path", file.absolutePath)
                // A duration of -1 is still resolved along with the path.
                val duration = getAudioFileDuration(file.absolutePath)
                result.put("duration", duration)
                call.resolve(result)
            } else {
                // A null file from stop is reported as "not started".
                call.reject("not started")
            }
        } catch (e: Exception) {
            call.reject(e.message)
        }
    }
}
