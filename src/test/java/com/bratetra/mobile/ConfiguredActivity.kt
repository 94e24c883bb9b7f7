package com.bratetra.mobile

import android.os.Bundle
import com.bratetra.plugins.pay.PayTaskPlugin
import com.bratetra.plugins.sharesdk.MobSharePlugin
import com.bratetra.plugins.wechat.WechatPlugin
import com.getcapacitor.BridgeActivity
import com.getcapacitor.CapConfig
import org.json.JSONObject

/** The app's bridge with a plugin configuration that the test gives, as capacitor.config.json would. */
class ConfiguredActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        config = CapConfig.Builder(this).setPluginsConfiguration(plugins).create()
        registerPlugins(listOf(PayTaskPlugin::class.java, WechatPlugin::class.java, MobSharePlugin::class.java))
        super.onCreate(savedInstanceState)
    }

    companion object {
        var plugins = JSONObject()
    }
}
