package recorder

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.io.IOException

/**
 * Records the microphone into a new AAC file in the app's cache.
 */
class AudioRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null

    /**
     * Starts a new recording; throws IOException when the microphone can't be recorded.
     */
    @Throws(IOException::class)
    fun start() {
        stop()
        val output = File.createTempFile("record_", ".m4a", context.cacheDir)
        @Suppress("DEPRECATION")
        val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(output.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (e: Exception) {
            mediaRecorder.release()
            output.delete()
            throw e as? IOException ?: IOException("can not record: ${e.message}", e)
        }
        recorder = mediaRecorder
        file = output
    }

    /**
     * Ends the recording and gives its file, or null when none was started.
     */
    fun stop(): File? {
        val mediaRecorder = recorder ?: return null
        recorder = null
        try {
            mediaRecorder.stop()
        } finally {
            mediaRecorder.release()
        }
        return file.also { file = null }
    }
}
