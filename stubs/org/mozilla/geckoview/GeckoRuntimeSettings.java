// Stand-in for GeckoView (org.mozilla.geckoview), a renderer that is not served: only the members the
// project calls, so that its code runs. It renders nothing; a session keeps its history, and the
// delegates are called as Gecko would call them. See the README.
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
    boolean javaScriptEnabled;
    boolean remoteDebuggingEnabled;
    boolean consoleOutput;

    public static class Builder {
        private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();

        public Builder javaScriptEnabled(boolean flag) {
            settings.javaScriptEnabled = flag;
            return this;
        }

        public Builder remoteDebuggingEnabled(boolean flag) {
            settings.remoteDebuggingEnabled = flag;
            return this;
        }

        public Builder consoleOutput(boolean flag) {
            settings.consoleOutput = flag;
            return this;
        }

        public GeckoRuntimeSettings build() {
            return settings;
        }
    }
}
