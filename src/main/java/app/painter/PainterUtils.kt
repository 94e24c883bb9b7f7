/*
 * Helpers shared by DrawablePainter: turning a Drawable's intrinsic dimensions into a Compose
 * Size, and supplying a Handler on the main looper that is created on first use.
 */
package app.painter

import androidx.compose.ui.geometry.Size

import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper

object PainterUtils {
    /**
     * LazyThreadSafetyMode.NONE means no locking, and the Handler is built on first access.
     */
    private val mainHandlerLazy: Lazy<Handler> = lazy(LazyThreadSafetyMode.NONE) {
        Handler(Looper.getMainLooper())
    }

    fun getDrawableIntrinsicSize(drawable: Drawable): Size {
        return computeIntrinsicSize(drawable)
    }

    fun getMainHandler(): Handler {
        return requireMainHandler()
    }

    private fun computeIntrinsicSize(
        drawable: Drawable
    ): Size = if (drawable.intrinsicWidth >= 0 && drawable.intrinsicHeight >= 0) {
        Size(drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
    } else {
        Size.Unspecified
    }

    private fun requireMainHandler(): Handler = mainHandlerLazy.value
}
