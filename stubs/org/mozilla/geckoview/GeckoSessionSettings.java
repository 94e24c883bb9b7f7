// Stand-in for GeckoView (org.mozilla.geckoview), a renderer that is not served: only the members the
// project calls, so that its code runs. It renders nothing; a session keeps its history, and the
// delegates are called as Gecko would call them. See the README.
package org.mozilla.geckoview;

public class GeckoSessionSettings {
    private boolean allowJavascript = true;
    private String userAgentOverride;

    public boolean getAllowJavascript() {
        return allowJavascript;
    }

    public void setAllowJavascript(boolean allow) {
        allowJavascript = allow;
    }

    public String getUserAgentOverride() {
        return userAgentOverride;
    }

    public void setUserAgentOverride(String userAgent) {
        userAgentOverride = userAgent;
    }
}
