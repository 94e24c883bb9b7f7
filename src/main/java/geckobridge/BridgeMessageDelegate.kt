package geckobridge

import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.WebExtension

/**
 * Receives the built-in extension's native messages to "capacitorBridge": one-off messages and
 * the port that the extension opens.
 */
class BridgeMessageDelegate(private val channel: BridgeMessageChannel) : WebExtension.MessageDelegate {
    override fun onMessage(nativeApp: String, message: Any, sender: WebExtension.MessageSender): GeckoResult<Any>? {
        channel.receive(message)
        return null
    }

    override fun onConnect(port: WebExtension.Port) {
        channel.attach(port)
    }
}
