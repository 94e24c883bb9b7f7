// Stand-in for GeckoView (org.mozilla.geckoview), a renderer that is not served: only the members the
// project calls, so that its code runs. It renders nothing; a session keeps its history, and the
// delegates are called as Gecko would call them. See the README.
package org.mozilla.geckoview;

import java.util.HashMap;
import java.util.Map;

/** Installs the built-in extensions: each location once, under its id. */
public class WebExtensionController {
    private final Map<String, WebExtension> builtIn = new HashMap<>();

    public synchronized GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        WebExtension extension = builtIn.get(uri);
        if (extension == null) {
            extension = new WebExtension(uri, id);
            builtIn.put(uri, extension);
        }
        return GeckoResult.fromValue(extension);
    }
}
