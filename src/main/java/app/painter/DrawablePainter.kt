/*
 * Adapts an Android Drawable to a Compose Painter. Drawable invalidations arrive through a
 * Drawable.Callback, which bumps a state counter and refreshes the intrinsic size. Because onDraw
 * reads that counter, Compose redraws whenever the drawable invalidates itself, for example on
 * each animation frame. Scheduled frames are posted to the main-thread handler from PainterUtils.
 * The callback is attached only between onRemembered and teardown, so invalidations before
 * remembering do not trigger redraws.
 */
package app.painter

import androidx.compose.ui.geometry.Size

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable

import androidx.compose.ui.graphics.ColorFilter

import androidx.compose.ui.graphics.asAndroidColorFilter
import androidx.compose.ui.graphics.nativeCanvas

import androidx.compose.ui.graphics.drawscope.DrawScope

import androidx.compose.ui.graphics.painter.Painter

import androidx.compose.ui.unit.LayoutDirection

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.mutableStateOf

import kotlin.math.roundToInt

/**
 * Starts the drawable on onRemembered() and stops it on both onAbandoned() and onForgotten(), which share the
 * same teardown.
 */
class DrawablePainter(
    val drawable: Drawable
) : Painter(), RememberObserver {
    /**
     * Its value carries no meaning; only its changes matter, because they invalidate the draw
     * scope that reads it.
     */
    private val invalidations = mutableStateOf(0)
    /**
     * This is held as state so that readers of intrinsicSize see changes when the drawable reports
     * a new size.
     */
    private val drawableIntrinsicSize =
        mutableStateOf(PainterUtils.getDrawableIntrinsicSize(drawable))

    override val intrinsicSize: Size get() = drawableIntrinsicSize.value

    /**
     * This is lazy so that the same callback object is reused across remember cycles. Android's
     * Drawable holds its callback only through a weak reference, so this field keeps it alive.
     */
    private val callback by lazy {
        object : Drawable.Callback {
            override fun invalidateDrawable(d: Drawable) {
                invalidations.value++
                drawableIntrinsicSize.value = PainterUtils.getDrawableIntrinsicSize(drawable)
            }

            override fun scheduleDrawable(d: Drawable, what: Runnable, l: Long) {
                // The time l is on the uptime clock, which is the same base that
                // Handler.postAtTime expects.
                PainterUtils.getMainHandler().postAtTime(what, l)
            }

            override fun unscheduleDrawable(d: Drawable, what: Runnable) {
                PainterUtils.getMainHandler().removeCallbacks(what)
            }
        }
    }

    init {
        // The bounds start at the intrinsic size when the drawable has one. A negative dimension
        // means it has no intrinsic size, so the bounds are left unchanged until onDraw.
        if (drawable.intrinsicWidth >= 0 && drawable.intrinsicHeight >= 0) {
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        }
    }

    override fun applyAlpha(alpha: Float): Boolean {
        // For example, alpha 0.5 becomes 127.5, which rounds to 128; values outside 0 to 1 are
        // clamped to 0 or 255.
        drawable.alpha = (alpha * 255).roundToInt().coerceIn(0, 255)
        return true
    }

    override fun applyColorFilter(colorFilter: ColorFilter?): Boolean {
        // A null filter clears any filter already set on the drawable.
        drawable.colorFilter = colorFilter?.asAndroidColorFilter()
        return true
    }

    override fun applyLayoutDirection(layoutDirection: LayoutDirection): Boolean {
        // This returns the drawable's own result for the new direction.
        return drawable.setLayoutDirection(
            when (layoutDirection) {
                LayoutDirection.Ltr -> android.util.LayoutDirection.LTR
                LayoutDirection.Rtl -> android.util.LayoutDirection.RTL
            }
        )
    }

    override fun DrawScope.onDraw() {
        drawContext.canvas.run {
            invalidations.value // Read this value so that if it changes, this block will be re-run
            // The bounds follow the current draw size, rounded; for example, 100.4 x 50.6 becomes
            // 0, 0, 100, 51.
            drawable.setBounds(0, 0, this@onDraw.size.width.roundToInt(), this@onDraw.size.height.roundToInt())
            // restore() runs in finally so it stays paired with save() even if draw throws.
            try {
                save()
                drawable.draw(nativeCanvas)
            } finally {
                restore()
            }
        }
    }

    override fun onRemembered() {
        drawable.callback = callback
        // The second argument asks the drawable to restart, for example to replay an animation
        // from its first frame.
        drawable.setVisible(true, true)
        if (drawable is Animatable) drawable.start()
    }

    override fun onAbandoned() {
        // If the painter was remembered but never committed, it still gets the same teardown.
        onForgotten()
    }

    override fun onForgotten() {
        if (drawable is Animatable) drawable.stop()
        drawable.setVisible(false, false)
        // Clearing the callback stops later invalidations from bumping the state of a painter that
        // is no longer in use.
        drawable.callback = null
    }
}
