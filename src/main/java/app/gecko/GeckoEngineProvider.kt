/*
 * Builds one GeckoRuntime shared by the whole process and creates GeckoView-backed views and
 * sessions on top of it. initRuntime must run before createSession or
 * GeckoEngineSession.attachBridge, because both dereference the companion's runtime with !!. The
 * runtime is held in the companion so that new sessions and GeckoEngineSession's kill-recovery
 * path reopen against the same instance. Each session is configured with JavaScript and an
 * optional user agent, opened on that runtime, and wrapped in a GeckoEngineSession.
 */
package app.gecko

import android.content.Context

import com.getcapacitor.CapConfig
import com.bratetra.android.webengine.EngineView
import com.bratetra.android.webengine.gecko.GeckoEngineView

import app.engine.EngineProvider
import app.engine.EngineSession

import org.mozilla.geckoview.BuildConfig
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoRuntimeSettings
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSessionSettings
import org.mozilla.geckoview.WebExtension

class GeckoEngineProvider(private val context: Context) : EngineProvider {
    companion object RuntimeAccess {
        /**
         * Only this class can set it. It stays null until the first initRuntime call and is never
         * reset here, so later calls reuse the first runtime and ignore a different debug flag.
         */
        var runtime: GeckoRuntime? = null; private set
    }

    override fun initRuntime(debug: Boolean) {
        if (runtime == null) {
            val runtimeBuilder = GeckoRuntimeSettings.Builder()
            runtimeBuilder.javaScriptEnabled(true)
            // Remote debugging and console output need both the GeckoView library's debug build
            // flag and the caller's flag.
            if (BuildConfig.DEBUG && debug) {
                runtimeBuilder.remoteDebuggingEnabled(true)
                runtimeBuilder.consoleOutput(true)
            }
            runtime = GeckoRuntime.create(context, runtimeBuilder.build())

            // Registers the bundled extension from the app assets. When it is ready, the
            // runtime-level handling is passed to detachMessageDelegate, while each session
            // attaches its own delegate in GeckoEngineSession.attachMessageDelegate.
            runtime!!.webExtensionController.ensureBuiltIn(
                "resource://android/assets/gecko-bridge/", "ydkf@bratetra.com"
            ).accept { extension ->
                detachMessageDelegate(extension!!)
            }
        }
    }

    private fun detachMessageDelegate(extension: WebExtension) {
        extension.setMessageDelegate(null, "")
    }

    override fun createView(): EngineView {
        return GeckoEngineView(context)
    }

    override fun createSession(config: CapConfig): EngineSession {
        val sessionSettings = GeckoSessionSettings()
        sessionSettings.allowJavascript = true
        // For example, an appended value of "MyApp" gives the default Gecko agent followed by a
        // space and "MyApp".
        config.appendedUserAgentString?.let {
            sessionSettings.userAgentOverride = GeckoSession.getDefaultUserAgent() + " " + it
        }
        // When both values are set, the overridden agent replaces the whole agent, including the appended
        // suffix.
        config.overriddenUserAgentString?.let {
            sessionSettings.userAgentOverride = it
        }
        val session = GeckoSession(sessionSettings)
        session.setPriorityHint(1)
        // This throws if initRuntime has not created the runtime yet.
        session.open(runtime!!)
        return GeckoEngineSession(session)
    }
}
