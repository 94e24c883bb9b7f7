// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a speech cloud service with a native
// engine that is not served: only the members the project calls, and each engine tells its listener
// that it began and that it ended, so that the project's code runs. It recognizes and speaks nothing.
// See the README.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
