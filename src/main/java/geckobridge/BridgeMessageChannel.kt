package geckobridge

import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.mozilla.geckoview.WebExtension

/**
 * The page's end of the bridge in GeckoView: the built-in extension's port. Messages that the page
 * posts reach the bridge's handler; scripts for the page go out through the port.
 */
class BridgeMessageChannel(private val handler: MessageHandler) : WebExtension.PortDelegate {
    private var port: WebExtension.Port? = null

    fun attach(port: WebExtension.Port) {
        this.port = port
        port.setDelegate(this)
    }

    fun evaluateJavascript(javascript: String) {
        port?.postMessage(JSONObject().put("type", "eval").put("code", javascript))
    }

    /** A message that the page posted, as JSON. */
    fun receive(message: Any) {
        handler.postMessage(message.toString())
    }

    override fun onPortMessage(message: Any, port: WebExtension.Port) = receive(message)

    override fun onDisconnect(port: WebExtension.Port) {
        if (this.port === port) {
            this.port = null
        }
    }
}
