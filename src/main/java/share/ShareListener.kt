package share

import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import org.json.JSONObject

/**
 * Settles the page's call from ShareSDK's callbacks.
 */
class ShareListener(private val call: PluginCall) : PlatformActionListener {
    override fun onComplete(platform: Platform, action: Int, result: HashMap<String, Any?>?) {
        call.resolve(JSObject.fromJSONObject(JSONObject(result.orEmpty())))
    }

    override fun onError(platform: Platform, action: Int, error: Throwable?) {
        call.reject(error?.message)
    }

    override fun onCancel(platform: Platform, action: Int) {
        call.reject("cancel")
    }
}
