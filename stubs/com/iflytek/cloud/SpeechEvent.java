// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a speech cloud service with a native
// engine that is not served: only the members the project calls, and each engine tells its listener
// that it began and that it ended, so that the project's code runs. It recognizes and speaks nothing.
// See the README.
package com.iflytek.cloud;

public final class SpeechEvent {
    /** The engine's session has ended. */
    public static final int EVENT_SESSION_END = 20001;

    private SpeechEvent() {
    }
}
