// Stand-in for GeckoView (org.mozilla.geckoview), a renderer that is not served: only the members the
// project calls, so that its code runs. It renders nothing; a session keeps its history, and the
// delegates are called as Gecko would call them. See the README.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

/** A page session: it loads nothing, but keeps the history of what it was asked to load. */
public class GeckoSession {
    private final GeckoSessionSettings settings;
    private final WebExtension.SessionController webExtensionController = new WebExtension.SessionController();
    private final List<String> history = new ArrayList<>();
    private GeckoRuntime runtime;
    private boolean active = true;
    private int priorityHint;
    private NavigationDelegate navigationDelegate;
    private ContentDelegate contentDelegate;
    private ProgressDelegate progressDelegate;
    private PromptDelegate promptDelegate;
    private PermissionDelegate permissionDelegate;

    public GeckoSession(GeckoSessionSettings settings) {
        this.settings = settings;
    }

    public static String getDefaultUserAgent() {
        // A fixed string in this stub; GeckoView reports the user agent of the engine that is
        // actually running.
        return "Mozilla/5.0 (Android 15; Mobile; rv:128.0) Gecko/128.0 Firefox/128.0";
    }

    public GeckoSessionSettings getSettings() {
        return settings;
    }

    public void setPriorityHint(int priorityHint) {
        this.priorityHint = priorityHint;
    }

    public void open(GeckoRuntime runtime) {
        this.runtime = runtime;
    }

    public boolean isOpen() {
        return runtime != null;
    }

    /** Closes the session; what it had loaded is gone. */
    public void close() {
        runtime = null;
        history.clear();
    }

    public void loadUri(String uri) {
        history.add(uri);
        changed();
    }

    /**
     * Drops the last entry, so the stub keeps no forward history and onCanGoForward is always
     * false, unlike GeckoView, which keeps pages to go forward to; with one entry or none it does
     * nothing.
     */
    public void goBack() {
        if (history.size() > 1) {
            history.remove(history.size() - 1);
            changed();
        }
    }

    public void restoreState(SessionState state) {
        history.clear();
        history.addAll(state.history);
        changed();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public WebExtension.SessionController getWebExtensionController() {
        return webExtensionController;
    }

    public NavigationDelegate getNavigationDelegate() {
        return navigationDelegate;
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public ContentDelegate getContentDelegate() {
        return contentDelegate;
    }

    public void setContentDelegate(ContentDelegate delegate) {
        contentDelegate = delegate;
    }

    public ProgressDelegate getProgressDelegate() {
        return progressDelegate;
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    public PromptDelegate getPromptDelegate() {
        return promptDelegate;
    }

    public void setPromptDelegate(PromptDelegate delegate) {
        promptDelegate = delegate;
    }

    public PermissionDelegate getPermissionDelegate() {
        return permissionDelegate;
    }

    public void setPermissionDelegate(PermissionDelegate delegate) {
        permissionDelegate = delegate;
    }

    /**
     * The stub calls the delegates at once, on the caller's thread, from inside loadUri, goBack
     * and restoreState; GeckoView reports these changes later, as loading proceeds.
     */
    private void changed() {
        if (navigationDelegate != null) {
            navigationDelegate.onCanGoBack(this, history.size() > 1);
            navigationDelegate.onCanGoForward(this, false);
        }
        if (progressDelegate != null) {
            progressDelegate.onSessionStateChange(this, new SessionState(history));
        }
    }

    /** What a session had loaded, to restore it. */
    public static class SessionState {
        final List<String> history;

        SessionState(List<String> history) {
            this.history = new ArrayList<>(history);
        }
    }

    public interface NavigationDelegate {
        default void onCanGoBack(GeckoSession session, boolean canGoBack) {
        }

        default void onCanGoForward(GeckoSession session, boolean canGoForward) {
        }
    }

    public interface ContentDelegate {
        /** The system killed the session's content process. */
        default void onKill(GeckoSession session) {
        }
    }

    public interface ProgressDelegate {
        default void onSessionStateChange(GeckoSession session, SessionState sessionState) {
        }
    }

    public interface PromptDelegate {
        default GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt) {
            return null;
        }

        class PromptResponse {
        }

        /** The page's alert(). */
        class AlertPrompt {
            public final String title;
            public final String message;

            public AlertPrompt(String title, String message) {
                this.title = title;
                this.message = message;
            }

            public PromptResponse dismiss() {
                return new PromptResponse();
            }
        }
    }

    public interface PermissionDelegate {
        default void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video,
                                              MediaSource[] audio, MediaCallback callback) {
            callback.reject();
        }

        interface MediaCallback {
            void grant(MediaSource video, MediaSource audio);

            void reject();
        }

        /** A camera or microphone that a page may use. */
        class MediaSource {
            public final String id;

            public MediaSource(String id) {
                this.id = id;
            }
        }
    }
}
