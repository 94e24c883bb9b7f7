package common

import android.app.Activity
import android.content.Context

object PluginUtils {
    /**
     * The app's launcher activity, which the plugins' notifications open.
     */
    fun getLaunchActivityClass(context: Context): Class<out Activity> {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: throw IllegalStateException("no launcher activity in ${context.packageName}")
        @Suppress("UNCHECKED_CAST")
        return Class.forName(launchIntent.component!!.className) as Class<out Activity>
    }
}
