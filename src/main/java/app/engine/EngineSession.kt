package app.engine

import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler

/** One page of a web engine, as the app's bridge drives it. */
interface EngineSession {
    /** Connects the page's messages to the bridge's handler. */
    fun attachBridge(bridge: Bridge, handler: MessageHandler)

    /** Serves the app's web files for the page, and gives the address they are served at. */
    fun startServer(bridge: Bridge): String

    fun loadUrl(url: String)

    fun evaluateJavascript(javascript: String)

    fun injectScript(script: String, appURL: String): Boolean

    fun setActive(active: Boolean)

    fun close()
}
