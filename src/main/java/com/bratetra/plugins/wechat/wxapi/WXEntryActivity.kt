/*
 * Receives WeChat's callback launch and forwards the incoming Intent to the app's launcher
 * activity as the EXTRA_WECHAT extra, where WechatPlugin.handleOnNewIntent hands it to the SDK.
 * Both onCreate and onNewIntent forward and then finish.
 */
package com.bratetra.plugins.wechat.wxapi

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.bratetra.plugins.wechat.WechatPlugin

class WXEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launchAppWithIntent(this, intent)
        // Finishes right away so this pass-through activity is not left in the back stack.
        finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        launchAppWithIntent(this, intent)
        finish()
    }

    companion object {
        // 将微信回调的 intent 转交给应用的启动 Activity
        private fun launchAppWithIntent(c: Context, intent: Intent?) {
            try {
                val launchIntent = c.packageManager.getLaunchIntentForPackage(c.packageName)
                launchIntent?.apply {
                    // CLEAR_TOP removes activities above an existing launcher activity. WeChat's
                    // whole intent rides along as a Parcelable extra.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    putExtra(WechatPlugin.EXTRA_WECHAT, intent)
                }

                c.startActivity(launchIntent)
            } catch (ex: ActivityNotFoundException) {
                Log.e(WechatPlugin.TAG, "Can not start Capacitor Activity")
            }
        }
    }
}
