// Stand-in for GeckoView (org.mozilla.geckoview), a renderer that is not served: only the members the
// project calls, so that its code runs. It renders nothing; a session keeps its history, and the
// delegates are called as Gecko would call them. See the README.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class WebExtension {
    public final String location;
    public final String id;
    final Map<String, MessageDelegate> messageDelegates = new HashMap<>();

    WebExtension(String location, String id) {
        this.location = location;
        this.id = id;
    }

    public void setMessageDelegate(MessageDelegate delegate, String nativeApp) {
        messageDelegates.put(nativeApp, delegate);
    }

    public static class MessageSender {
        public final WebExtension webExtension;

        public MessageSender(WebExtension webExtension) {
            this.webExtension = webExtension;
        }
    }

    /** Hears what the extension sends to the app. */
    public interface MessageDelegate {
        default GeckoResult<Object> onMessage(String nativeApp, Object message, MessageSender sender) {
            return null;
        }

        default void onConnect(Port port) {
        }
    }

    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {
        }

        default void onDisconnect(Port port) {
        }
    }

    /** The app's end of a port that the extension opened; what the app posts is kept in order. */
    public static class Port {
        public final String name;
        public final MessageSender sender;
        private PortDelegate delegate;
        private final List<JSONObject> posted = new ArrayList<>();

        public Port(String name, MessageSender sender) {
            this.name = name;
            this.sender = sender;
        }

        public void postMessage(JSONObject message) {
            synchronized (posted) {
                posted.add(message);
            }
        }

        public void setDelegate(PortDelegate delegate) {
            this.delegate = delegate;
        }

        public PortDelegate getDelegate() {
            return delegate;
        }

        /** What the app has posted to the extension. */
        public List<JSONObject> getPosted() {
            synchronized (posted) {
                return new ArrayList<>(posted);
            }
        }
    }

    /** The message delegates that a session set for its extensions. */
    public static class SessionController {
        private final Map<String, MessageDelegate> delegates = new HashMap<>();

        public void setMessageDelegate(WebExtension extension, MessageDelegate delegate, String nativeApp) {
            delegates.put(extension.id + "/" + nativeApp, delegate);
        }

        public MessageDelegate getMessageDelegate(WebExtension extension, String nativeApp) {
            return delegates.get(extension.id + "/" + nativeApp);
        }
    }
}
