package app.system

import android.webkit.WebView
import app.engine.EngineSession
import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler

/**
 * The system WebView's engine session. Capacitor serves the app's files to it and its own
 * MessageHandler is the page's interface, so there is no server to start and nothing to attach.
 */
class SystemSession(private val webView: WebView) : EngineSession {
    fun getView(): WebView = webView

    fun canGoBack(): Boolean = webView.canGoBack()

    fun goBack() = webView.goBack()

    override fun attachBridge(bridge: Bridge, handler: MessageHandler) = Unit

    override fun startServer(bridge: Bridge): String = bridge.localUrl

    override fun loadUrl(url: String) = webView.loadUrl(url)

    override fun evaluateJavascript(javascript: String) = webView.evaluateJavascript(javascript, null)

    override fun injectScript(script: String, appURL: String): Boolean = false

    override fun setActive(active: Boolean) = if (active) webView.onResume() else webView.onPause()

    override fun close() = webView.destroy()
}
