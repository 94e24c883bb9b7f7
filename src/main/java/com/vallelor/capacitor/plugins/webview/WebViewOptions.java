/*
 * Wraps a Capacitor plugin call and reads its backgroundColor, color and title string options
 * afresh on each getter call, holding no other state.
 */
package com.vallelor.capacitor.plugins.webview;

import com.getcapacitor.PluginCall;

public class WebViewOptions {
    private final PluginCall call;

    /**
     * Package-private, so only code in this package can build one.
     */
    WebViewOptions(PluginCall call) {
        this.call = call;
    }

    public String getBackgroundColor() {
        return this.call.getString("backgroundColor");
    }

    public String getColor() {
        return this.call.getString("color");
    }

    public String getTitle() {
        return this.call.getString("title");
    }
}
