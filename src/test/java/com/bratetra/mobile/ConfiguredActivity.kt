/*
 * A BridgeActivity for tests that registers only the plugins named in the shared plugins JSON,
 * with that JSON as their configuration. onCreate builds the config and registers the plugin
 * classes before it calls super.onCreate. A test therefore sets plugins before it launches the
 * activity.
 */
package com.bratetra.mobile

import android.os.Bundle
import com.bratetra.plugins.navigation.NavigationPlugin
import com.bratetra.plugins.pay.PayTaskPlugin
import com.bratetra.plugins.sharesdk.MobSharePlugin
import com.bratetra.plugins.updater.UpdaterPlugin
import com.bratetra.plugins.wechat.WechatPlugin
import com.bratetra.plugins.xfyuntalk.XfyunTalkPlugin
import com.getcapacitor.BridgeActivity
import com.getcapacitor.CapConfig
import org.json.JSONObject

/** The app's bridge with a plugin configuration that the test gives, as capacitor.config.json would. */
class ConfiguredActivity : BridgeActivity() {
    /**
     * Config and plugin registration come before super.onCreate, because the bridge is created
     * there from them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        config = CapConfig.Builder(this).setPluginsConfiguration(plugins).create()
        // Each key of plugins is looked up in PLUGINS; getValue throws for an id that has no
        // entry, so only the six listed ids may be configured.
        registerPlugins(plugins.keys().asSequence().map { PLUGINS.getValue(it) }.toList())
        super.onCreate(savedInstanceState)
    }

    /**
     * plugins is a var in the companion, so every instance shares it until a test replaces it.
     */
    companion object {
        /** Each plugin's configuration, by plugin id; these plugins are registered. */
        var plugins = JSONObject()

        private val PLUGINS = mapOf(
            "PayTask" to PayTaskPlugin::class.java, "Wechat" to WechatPlugin::class.java,
            "MobShare" to MobSharePlugin::class.java, "Updater" to UpdaterPlugin::class.java,
            "Navigation" to NavigationPlugin::class.java, "XfyunTalk" to XfyunTalkPlugin::class.java,
        )
    }
}
