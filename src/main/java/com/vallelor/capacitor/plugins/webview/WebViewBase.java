/*
 * Declares an empty abstract type with no members, state or behavior.
 */
package com.vallelor.capacitor.plugins.webview;

public abstract class WebViewBase {
    
}
