package com.vallelor.capacitor.plugins.webview;

import com.getcapacitor.l0_2;

/**
 * Each getter reads its key from the wrapped call on every access; nothing is cached.
 */
public class WebViewOptions {
    private final l0_2 call;

    WebViewOptions(l0_2 call) {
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
