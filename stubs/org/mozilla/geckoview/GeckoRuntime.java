// Stand-in for GeckoView (org.mozilla.geckoview), a renderer that is not served: only the members the
// project calls, so that its code runs. It renders nothing; a session keeps its history, and the
// delegates are called as Gecko would call them. See the README.
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
    private final WebExtensionController webExtensionController = new WebExtensionController();

    private GeckoRuntime() {
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime();
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }
}
