package app.painter

import a1.l_2
import a1.m_2

import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper

object PainterUtils {
    /**
     * This is unsynchronised, so a racing first access may build two Handlers. Both post to the
     * main looper.
     */
    private val mainHandlerLazy: Lazy<Handler> = lazy(LazyThreadSafetyMode.NONE) {
        Handler(Looper.getMainLooper())
    }

    fun getDrawableIntrinsicSize(drawable: Drawable): Long {
        return computeIntrinsicSize(drawable)
    }

    fun getMainHandler(): Handler {
        return requireMainHandler()
    }

    private fun computeIntrinsicSize(
        drawable: Drawable
    ): Long = if (drawable.intrinsicWidth >= 0 && drawable.intrinsicHeight >= 0) {
        m_2.a(drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
    } else {
        l_2.Companion.a()
    }

    private fun requireMainHandler(): Handler = mainHandlerLazy.value
}
