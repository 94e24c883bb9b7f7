package app.engine

import com.bratetra.android.webengine.EngineView
import com.getcapacitor.CapConfig

/** Makes the views and sessions of one web engine for the app's bridge. */
interface EngineProvider {
    fun initRuntime(debug: Boolean)

    fun createView(): EngineView

    fun createSession(config: CapConfig): EngineSession
}
