// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a speech cloud service with a native
// engine that is not served: only the members the project calls, and each engine tells its listener
// that it began and that it ended, so that the project's code runs. It recognizes and speaks nothing.
// See the README.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.HashMap;
import java.util.Map;

/**
 * Begins an utterance at once and completes it after as long as the text would take to speak
 * (a fifth of a second a character); pause holds that time, stop drops the utterance.
 */
public class SpeechSynthesizer {
    private static final long MILLIS_PER_CHARACTER = 200;
    private static SpeechSynthesizer synthesizer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<>();
    private SynthesizerListener listener;
    private Runnable completion;
    private long remaining;
    private long endsAt;

    public static synchronized SpeechSynthesizer createSynthesizer(Context context, InitListener initListener) {
        synthesizer = new SpeechSynthesizer();
        if (initListener != null) {
            initListener.onInit(0);
        }
        return synthesizer;
    }

    /** The synthesizer that was created last, or null before one is. */
    public static SpeechSynthesizer getSynthesizer() {
        return synthesizer;
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    public int startSpeaking(String text, SynthesizerListener listener) {
        stopSpeaking();
        this.listener = listener;
        completion = () -> {
            completion = null;
            this.listener = null;
            listener.onCompleted(null);
        };
        remaining = MILLIS_PER_CHARACTER * (text == null ? 0 : text.length());
        listener.onSpeakBegin();
        schedule();
        return 0;
    }

    public void pauseSpeaking() {
        if (completion != null && remaining < 0) {
            handler.removeCallbacks(completion);
            remaining = Math.max(0, endsAt - SystemClock.uptimeMillis());
            listener.onSpeakPaused();
        }
    }

    public void resumeSpeaking() {
        if (completion != null && remaining >= 0) {
            listener.onSpeakResumed();
            schedule();
        }
    }

    public void stopSpeaking() {
        if (completion != null) {
            handler.removeCallbacks(completion);
        }
        completion = null;
        listener = null;
    }

    private void schedule() {
        endsAt = SystemClock.uptimeMillis() + remaining;
        remaining = -1;
        handler.postAtTime(completion, endsAt);
    }
}
