// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a speech cloud service with a native
// engine that is not served: only the members the project calls, and each engine tells its listener
// that it began and that it ended, so that the project's code runs. It recognizes and speaks nothing.
// See the README.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;

/** Begins and ends a listening session at once: there is no engine to hear anything. */
public class SpeechRecognizer {
    private static SpeechRecognizer recognizer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<>();

    public static synchronized SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        recognizer = new SpeechRecognizer();
        if (listener != null) {
            listener.onInit(0);
        }
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    public int startListening(RecognizerListener listener) {
        handler.post(() -> {
            listener.onBeginOfSpeech();
            listener.onEndOfSpeech();
        });
        return 0;
    }

    public void stopListening() {
    }
}
