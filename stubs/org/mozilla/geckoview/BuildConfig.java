// Stand-in for GeckoView (org.mozilla.geckoview), a renderer that is not served: only the members the
// project calls, so that its code runs. It renders nothing; a session keeps its history, and the
// delegates are called as Gecko would call them. See the README.
package org.mozilla.geckoview;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    private BuildConfig() {
    }
}
