// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a speech cloud service with a native
// engine that is not served: only the members the project calls, and each engine tells its listener
// that it began and that it ended, so that the project's code runs. It recognizes and speaks nothing.
// See the README.
package com.iflytek.cloud;

/** Holds the app id that the engines were set up with. */
public final class SpeechUtility {
    private static SpeechUtility utility;
    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static synchronized SpeechUtility createUtility(android.content.Context context, String params) {
        utility = new SpeechUtility(params);
        return utility;
    }

}
