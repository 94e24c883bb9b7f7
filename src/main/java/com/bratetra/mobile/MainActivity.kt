package com.bratetra.mobile

import android.os.Bundle
import com.bratetra.plugins.apktool.ApkToolPlugin
import com.bratetra.plugins.beacon.BeaconPlugin
import com.bratetra.plugins.boxapp.BoxappPlugin
import com.bratetra.plugins.devicemotion.DeviceMotionPlugin
import com.bratetra.plugins.fileutil.FileUtilPlugin
import com.bratetra.plugins.geolocation.GeolocationPlugin
import com.bratetra.plugins.imagepicker.ImagePickerPlugin
import com.bratetra.plugins.microphone.MicrophonePlugin
import com.bratetra.plugins.navigation.NavigationPlugin
import com.bratetra.plugins.pay.PayTaskPlugin
import com.bratetra.plugins.phonecall.PhoneCallPlugin
import com.bratetra.plugins.sharesdk.MobSharePlugin
import com.bratetra.plugins.updater.UpdaterPlugin
import com.bratetra.plugins.wakeword.WakeWordPlugin
import com.bratetra.plugins.wechat.WechatPlugin
import com.bratetra.plugins.xfyuntalk.XfyunTalkPlugin
import com.getcapacitor.BridgeActivity

/** The app's start: the bridge with every plugin of the project registered. */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugins(
            listOf(
                ApkToolPlugin::class.java,
                BeaconPlugin::class.java,
                BoxappPlugin::class.java,
                DeviceMotionPlugin::class.java,
                FileUtilPlugin::class.java,
                GeolocationPlugin::class.java,
                ImagePickerPlugin::class.java,
                MicrophonePlugin::class.java,
                NavigationPlugin::class.java,
                MobSharePlugin::class.java,
                PayTaskPlugin::class.java,
                PhoneCallPlugin::class.java,
                UpdaterPlugin::class.java,
                WakeWordPlugin::class.java,
                WechatPlugin::class.java,
                XfyunTalkPlugin::class.java,
            )
        )
        super.onCreate(savedInstanceState)
    }
}
