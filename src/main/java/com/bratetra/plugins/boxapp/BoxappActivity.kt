/*
 * Hosts a separate Capacitor bridge whose server URL comes from the "appUrl" intent extra. It
 * registers the app plugin unless the "enable app" extra is false, and it always registers the
 * geolocation plugin.
 */
package com.bratetra.plugins.boxapp

import android.os.Bundle
import com.capacitorjs.plugins.app.AppPlugin
import com.getcapacitor.BridgeActivity
import com.getcapacitor.CapConfig
import com.bratetra.plugins.geolocation.GeolocationPlugin

class BoxappActivity : BridgeActivity() {

    private fun createConfig(): CapConfig {
        val builder = CapConfig.Builder(this)

        intent.getStringExtra("appUrl")?.let {
            builder.setServerUrl(it)
        }

        return builder.create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // When the extra is absent, the default is true, so the app plugin is registered.
        val appEnabled = intent.getBooleanExtra("enable app", true)
        if (appEnabled) {
            registerPlugin(AppPlugin::class.java)
        }

        registerPlugin(GeolocationPlugin::class.java)

        // Plugins and config are set before super.onCreate, which builds the bridge from them.
        this.config = createConfig()
        super.onCreate(savedInstanceState)
    }
}
