package app.painter

import a1.l_2

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable

import androidx.compose.ui.graphics.ColorFilter

import b1.g0_2
import b1.h0_2

import d1.f_2

import e1.c_2

import h2.t_2

import j0.k2_2
import j0.x1_2

import kotlin.math.roundToInt

/**
 * Starts the drawable on d() and stops it on both b() and c(), which share the same teardown.
 */
class DrawablePainter(
    val drawable: Drawable
) : c_2(), x1_2 {
    private val invalidations = k2_2.g(0)
    private val drawableIntrinsicSize =
        k2_2.g(l_2.c(PainterUtils.getDrawableIntrinsicSize(drawable)))

    override fun k(): Long = drawableIntrinsicSize.value.m()

    private val callback by lazy {
        object : Drawable.Callback {
            override fun invalidateDrawable(d: Drawable) {
                // The intrinsic size is re-read on every invalidation because the drawable may
                // report new dimensions after it changes.
                invalidations.value++
                drawableIntrinsicSize.value = l_2.c(PainterUtils.getDrawableIntrinsicSize(drawable))
            }

            override fun scheduleDrawable(d: Drawable, what: Runnable, l: Long) {
                // Both Drawable's `when` and postAtTime use uptime milliseconds, so frames run on
                // the main looper at the requested time.
                PainterUtils.getMainHandler().postAtTime(what, l)
            }

            override fun unscheduleDrawable(d: Drawable, what: Runnable) {
                PainterUtils.getMainHandler().removeCallbacks(what)
            }
        }
    }

    init {
        // A negative intrinsic dimension means no intrinsic size, so the bounds are left
        // untouched.
        if (drawable.intrinsicWidth >= 0 && drawable.intrinsicHeight >= 0) {
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        }
    }

    override fun a(alpha: Float): Boolean {
        // Maps 0..1 to 0..255. For example, 0.5 gives 127.5, which rounds to 128. Out-of-range
        // input is clamped.
        drawable.alpha = (alpha * 255).roundToInt().coerceIn(0, 255)
        return true
    }

    override fun e(colorFilter: ColorFilter?): Boolean {
        drawable.colorFilter = colorFilter?.let(h0_2::b)
        return true
    }

    override fun f(layoutDirection: t_2): Boolean {
        return drawable.setLayoutDirection(
            when (layoutDirection) {
                t_2.Ltr -> android.util.LayoutDirection.LTR
                t_2.Rtl -> android.util.LayoutDirection.RTL
            }
        )
    }

    override fun f_2.m() {
        E0().d().run {
            invalidations.value // Read this value so that if it changes, this block will be re-run
            // The bounds are reset on every draw and rounded to whole pixels, replacing the ones
            // set in init.
            drawable.setBounds(0, 0, l_2.i(this@m.a()).roundToInt(), l_2.g(this@m.a()).roundToInt())
            // u() runs in finally so it stays paired with m() even if draw throws.
            try {
                m()
                drawable.draw(g0_2.d(this))
            } finally {
                u()
            }
        }
    }

    override fun d() {
        // The callback is attached before start() so the first animation frames can reach it.
        drawable.callback = callback
        drawable.setVisible(true, true)
        if (drawable is Animatable) drawable.start()
    }

    override fun b() {
        c()
    }

    override fun c() {
        if (drawable is Animatable) drawable.stop()
        drawable.setVisible(false, false)
        // Detached last, so a stopped drawable no longer posts to the main handler or bumps
        // invalidations.
        drawable.callback = null
    }
}
