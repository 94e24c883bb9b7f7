/*
 * Wraps a single GeckoSession and connects it to a Capacitor bridge. The constructor installs
 * delegates that track whether the session can go back and cache the latest session state; when
 * onKill fires, that state is used to reopen and restore the session. attachBridge must run before
 * evaluateJavascript or requestPermissions, because it creates the message channel and the
 * permission launcher that those methods dereference with !!. Once the built-in extension is
 * ready, attachBridge also routes that extension's messages for this session to the channel.
 * Separately, startServer runs a local HTTP server for the bridge and returns its URL.
 */
package app.gecko

import android.util.Log

import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler

import app.engine.EngineSession
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import geckobridge.BridgeHttpServer
import geckobridge.BridgeMessageChannel
import geckobridge.BridgeMessageDelegate

import java.io.IOException
import java.util.Random

import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.WebExtension

class GeckoEngineSession(val session: GeckoSession) : EngineSession {
    private var messageHandler: BridgeMessageChannel? = null
    private var permissionLauncher: ActivityResultLauncher<Array<String>>? = null
    /**
     * This is kept in step by the navigation delegate installed in init, so callers can check it
     * before calling goBack.
     */
    var canGoBack = false; private set
    private var canGoForward = false
    private var permissionCallback: ((Boolean) -> Unit)? = null
    /**
     * This is null until the first onSessionStateChange. While it is null, onKill leaves the
     * killed session closed.
     */
    private var sessionState: GeckoSession.SessionState? = null

    init {
        session.navigationDelegate = object : GeckoSession.NavigationDelegate {
            override fun onCanGoBack(session: GeckoSession, canGoBack: Boolean) {
                this@GeckoEngineSession.canGoBack = canGoBack
            }

            override fun onCanGoForward(session: GeckoSession, canGoForward: Boolean) {
                this@GeckoEngineSession.canGoForward = canGoForward
            }
        }
        session.contentDelegate = object : GeckoSession.ContentDelegate {
            override fun onKill(session: GeckoSession) {
                Log.d("GeckoEngine", "webSession killed by system")
                // Reopen the session and restore the last known state
                if (sessionState != null) {
                    // This reuses the shared runtime, so it depends on
                    // GeckoEngineProvider.initRuntime having run.
                    session.open(GeckoEngineProvider.runtime!!)
                    session.restoreState(sessionState!!)
                }
            }
        }
        session.progressDelegate = object : GeckoSession.ProgressDelegate {
            override fun onSessionStateChange(session: GeckoSession, sessionState: GeckoSession.SessionState) {
                Log.d("GeckoEngine", "webSession sessionState change")
                this@GeckoEngineSession.sessionState = sessionState
            }
        }
    }

    private fun onPermissionsResult(isGranted: Map<String, Boolean>) {
        // The callback gets true only if every requested permission was granted; for example,
        // {CAMERA=true, RECORD_AUDIO=false} gives false. An empty result map also gives true,
        // because all() holds on no elements.
        permissionCallback?.invoke(isGranted.values.all { it })
    }

    private fun attachMessageDelegate(extension: WebExtension) {
        // This depends on attachBridge having set messageHandler, which it does before it requests
        // the extension.
        val delegate = BridgeMessageDelegate(messageHandler!!)
        // The delegate is registered per session under "capacitorBridge", so only messages from
        // this session's extension content reach its channel.
        session.webExtensionController.setMessageDelegate(extension, delegate, "capacitorBridge")
    }

    override fun evaluateJavascript(javascript: String) {
        // This throws until attachBridge has created the channel.
        messageHandler!!.evaluateJavascript(javascript)
    }

    override fun startServer(bridge: Bridge): String {
        val random = Random()
        var port = 22081
        // Up to three attempts; each retry moves the port up by a random step
        for (i in 0..2) {
            // For example, the first attempt uses 22081, the second uses 22081 plus 0 to 1023, and
            // the third adds another 0 to 1023, so the last port is at most 24127.
            if (i != 0) port += random.nextInt(1024)
            val server = BridgeHttpServer(bridge.context, port)
            try {
                server.start()
                // The first server that starts wins, and the URL is the bridge's local URL with
                // ":" and that port.
                return bridge.localUrl + ":" + port
            } catch (e: IOException) {
                // A failed start is only logged, and the loop moves on to the next port.
                e.printStackTrace()
            }
        }

        throw IOException("no port for the bridge server")
    }

    override fun close() {
        session.close()
    }

    override fun injectScript(script: String, appURL: String): Boolean {
        return false
    }

    override fun setActive(active: Boolean) {
        session.setActive(active)
    }


    override fun attachBridge(bridge: Bridge, handler: MessageHandler) {
        // The launcher is registered here so that requestPermissions can launch it later, and its
        // results are routed to onPermissionsResult.
        permissionLauncher = bridge.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { onPermissionsResult(it) }

        messageHandler = BridgeMessageChannel(handler)

        // On success the bridge delegate is attached to this session; on failure the error is only
        // printed, and evaluateJavascript still uses the channel created above.
        GeckoEngineProvider.runtime!!.webExtensionController.ensureBuiltIn(
            "resource://android/assets/gecko-bridge/", "ydkf@bratetra.com"
        ).accept({ extension ->
            attachMessageDelegate(extension!!)
        }, {
            printError(it)
        })
    }

    private fun printError(e: Throwable?) {
        e?.printStackTrace()
    }

    override fun loadUrl(url: String) {
        session.loadUri(url)
    }

    fun goBack() {
        session.goBack()
    }

    fun requestPermissions(permissions: Array<String>, callback: (Boolean) -> Unit) {
        // There is one callback slot, so a second request made before the first result arrives
        // replaces the earlier callback.
        permissionCallback = callback
        permissionLauncher!!.launch(permissions)
    }
}
