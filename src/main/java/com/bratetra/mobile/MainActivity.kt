package com.bratetra.mobile

import android.os.Bundle
import com.bratetra.plugins.phonecall.PhoneCallPlugin
import com.getcapacitor.BridgeActivity

/** The app's start: the bridge with every plugin of the project registered. */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugins(
            listOf(
                PhoneCallPlugin::class.java,
            )
        )
        super.onCreate(savedInstanceState)
    }
}
