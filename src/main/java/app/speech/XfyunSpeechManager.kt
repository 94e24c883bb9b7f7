package app.speech

import android.content.Context
import android.os.Bundle
import com.getcapacitor.JSObject
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechRecognizer
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.SpeechUtility
import com.iflytek.cloud.SynthesizerListener
import com.iflytek.cloud.VoiceWakeuper
import com.iflytek.cloud.WakeuperListener
import com.iflytek.cloud.WakeuperResult

/**
 * Drives iFlytek's recognizer, synthesizer and wake-up engine. Every SDK callback reaches the
 * handler as `{type, ...its values}`.
 */
class XfyunSpeechManager(private val context: Context, private val appId: String?) {
    private var recognizer: SpeechRecognizer? = null
    private var synthesizer: SpeechSynthesizer? = null
    private var wakeuper: VoiceWakeuper? = null

    /**
     * Sets up the SDK with the app id and creates the three engines.
     */
    fun initialize() {
        SpeechUtility.createUtility(context, "appid=$appId")
        recognizer = SpeechRecognizer.createRecognizer(context, null)
        synthesizer = SpeechSynthesizer.createSynthesizer(context, null)
        wakeuper = VoiceWakeuper.createWakeuper(context, null)
    }

    fun startListening(params: JSObject, handler: (JSObject) -> Unit): Int {
        val engine = recognizer ?: return NOT_INITIALIZED
        params.keys().forEach { engine.setParameter(it, params.getString(it)) }
        return engine.startListening(object : RecognizerListener {
            override fun onBeginOfSpeech() = handler(event("onBeginOfSpeech"))

            override fun onEndOfSpeech() = handler(event("onEndOfSpeech"))

            override fun onResult(result: RecognizerResult, isLast: Boolean) =
                handler(event("onResult").put("result", result.resultString).put("isLast", isLast))

            override fun onError(error: SpeechError) = handler(error(error))
        })
    }

    fun startWakeup(params: JSObject, handler: (JSObject) -> Unit): Int {
        val engine = wakeuper ?: return NOT_INITIALIZED
        params.keys().forEach { engine.setParameter(it, params.getString(it)) }
        return engine.startListening(object : WakeuperListener {
            override fun onBeginOfSpeech() = handler(event("onBeginOfSpeech"))

            override fun onResult(result: WakeuperResult) = handler(event("onResult").put("result", result.resultString))

            override fun onError(error: SpeechError) = handler(error(error))

            override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) =
                handler(event(eventType, arg1, arg2))
        })
    }

    /**
     * Speaks the call's `text`; its other keys are the synthesizer's parameters.
     */
    fun startSpeaking(params: JSObject, handler: (JSObject) -> Unit): Int {
        val engine = synthesizer ?: return NOT_INITIALIZED
        params.keys().forEach { if (it != "text") engine.setParameter(it, params.getString(it)) }
        return engine.startSpeaking(params.getString("text"), object : SynthesizerListener {
            override fun onSpeakBegin() = handler(event("onSpeakBegin"))

            override fun onBufferProgress(percent: Int, beginPos: Int, endPos: Int, info: String?) =
                handler(event("onBufferProgress").put("percent", percent).put("beginPos", beginPos)
                    .put("endPos", endPos).put("info", info))

            override fun onSpeakPaused() = handler(event("onSpeakPaused"))

            override fun onSpeakResumed() = handler(event("onSpeakResumed"))

            override fun onSpeakProgress(percent: Int, beginPos: Int, endPos: Int) =
                handler(event("onSpeakProgress").put("percent", percent).put("beginPos", beginPos).put("endPos", endPos))

            override fun onCompleted(error: SpeechError?) =
                handler(if (error == null) event("onCompleted") else error(error).put("type", "onCompleted"))

            override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) =
                handler(event(eventType, arg1, arg2))
        })
    }

    fun pauseSpeaking() {
        synthesizer?.pauseSpeaking()
    }

    fun resumeSpeaking() {
        synthesizer?.resumeSpeaking()
    }

    fun stopSpeaking() {
        synthesizer?.stopSpeaking()
    }

    fun stopListening() {
        recognizer?.stopListening()
    }

    fun stopWakeup() {
        wakeuper?.stopListening()
    }

    private fun event(type: String) = JSObject().put("type", type)

    private fun event(eventType: Int, arg1: Int, arg2: Int) =
        event("onEvent").put("eventType", eventType).put("arg1", arg1).put("arg2", arg2)

    private fun error(error: SpeechError) =
        event("onError").put("code", error.errorCode).put("message", error.errorDescription)

    companion object {
        /** The code a start gives before [initialize]. */
        const val NOT_INITIALIZED = -1
    }
}
