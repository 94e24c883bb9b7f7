/*
 * Checks that DrawablePainter passes Compose's draw parameters on to a wrapped drawable and ties
 * the drawable's animation and callback to the painter's remembered state. The helper draw renders
 * one frame through a CanvasDrawScope. The test then reads back the bounds, alpha, color filter
 * and layout direction that the Spinner drawable received. onRemembered must come before the size
 * change is observed, and onForgotten ends the run by stopping the animation and clearing the
 * callback.
 */
package app.painter

import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.util.LayoutDirection as AndroidLayoutDirection
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example of DrawablePainter: a drawable drawn through it into a Compose canvas, as a
 * composable's Image would.
 */
@RunWith(RobolectricTestRunner::class)
class DrawablePainterTest {
    /** A drawable that animates and whose intrinsic size can change. */
    private class Spinner : ColorDrawable(android.graphics.Color.RED), Animatable {
        /**
         * Flipped only by start and stop, so the test can see whether the painter started the
         * animation.
         */
        var running = false
        /**
         * Mutable so the test can change the intrinsic width after creation; the height stays
         * fixed at 24.
         */
        var width = 24

        /**
         * Read by the painter's intrinsicSize, which is Size(24f, 24f) before the change and
         * Size(48f, 24f) after it.
         */
        override fun getIntrinsicWidth() = width
        override fun getIntrinsicHeight() = 24
        override fun start() { running = true }
        override fun stop() { running = false }
        override fun isRunning() = running
    }

    /**
     * Draws one frame of the painter into a 200 by 100 bitmap at density 1, so the size in pixels
     * equals the size given.
     */
    private fun draw(painter: DrawablePainter, size: Size, alpha: Float, filter: ColorFilter?, direction: LayoutDirection) {
        // The same size goes to the draw scope and to the painter, so the drawable's bounds can be
        // compared with it directly.
        CanvasDrawScope().draw(Density(1f), direction, Canvas(android.graphics.Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888))), size) {
            with(painter) { draw(size, alpha, filter) }
        }
    }

    @Test
    fun drawsTheDrawableAsComposeAsks() {
        val spinner = Spinner()
        val painter = DrawablePainter(spinner)
        // Before any draw, the intrinsic size comes only from getIntrinsicWidth and
        // getIntrinsicHeight.
        assertEquals(Size(24f, 24f), painter.intrinsicSize)

        draw(painter, Size(120f, 60f), 0.5f, ColorFilter.tint(Color.Blue, BlendMode.SrcIn), LayoutDirection.Rtl)
        assertEquals(120, spinner.bounds.width())
        assertEquals(60, spinner.bounds.height())
        // An alpha of 0.5 scales to 0.5 × 255 = 127.5, which this assertion expects to arrive as
        // 128 on the drawable.
        assertEquals(128, spinner.alpha)
        assertNotNull(spinner.colorFilter)
        // Compose's Rtl must reach the drawable as Android's RTL constant.
        assertEquals(AndroidLayoutDirection.RTL, spinner.layoutDirection)

        painter.onRemembered()
        assertTrue(spinner.running)
        spinner.width = 48
        // invalidateSelf only reaches the painter through the drawable's callback, so this works
        // only while the painter is remembered.
        spinner.invalidateSelf()
        assertEquals(Size(48f, 24f), painter.intrinsicSize)
        painter.onForgotten()
        assertFalse(spinner.running)
        // After onForgotten the drawable holds no callback, so later invalidations no longer reach
        // the painter.
        assertEquals(null, spinner.callback)
    }
}
