/*
 * Shows a SystemSession's own view inside an EngineView. setSession drops whatever the container
 * held, detaches the session's view from another SystemEngineView if needed, and adds it here.
 * isActive and pause dereference the stored session, so setSession must come first.
 */
package com.bratetra.android.webengine.system

import app.system.SystemSession

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet

import com.bratetra.android.webengine.EngineView

import app.engine.EngineSession

class SystemEngineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : EngineView(context, attrs, defStyle) {
    private var session: SystemSession? = null
    override fun isActive(): Boolean {
        // True when the session can navigate back.
        return session!!.canGoBack()
    }

    override fun destroy() {
        removeAllViews()
        onDetachedFromWindow()
    }

    override fun pause() {
        session!!.goBack()
    }

    override fun setSession(session: EngineSession) {
        removeAllViews()
        val s = session as SystemSession
        this.session = s
        val rawView = s.getView()
        // A view that already has a parent cannot be added again. The view is removed only when
        // that parent is a SystemEngineView.
        val parent = rawView.parent
        if (parent is SystemEngineView) {
            parent.removeView(rawView)
        }

        addView(rawView)
        // A transparent background lets the container show through.
        rawView.setBackgroundColor(Color.TRANSPARENT)
    }
}
