/*
 * Defines the contract shared by the engine-backed FrameLayout containers: report activity,
 * destroy, pause and bind an EngineSession.
 */
package com.bratetra.android.webengine

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import app.engine.EngineSession

/**
 * Subclasses cast the EngineSession given to setSession to their own session type.
 */
abstract class EngineView constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int
) : FrameLayout(context, attrs, defStyle) {
    abstract fun isActive(): Boolean

    abstract fun destroy()

    abstract fun pause()

    abstract fun setSession(session: EngineSession)
}
