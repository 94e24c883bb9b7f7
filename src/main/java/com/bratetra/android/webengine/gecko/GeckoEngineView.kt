/*
 * Hosts a GeckoView inside an EngineView and binds a GeckoEngineSession to it. setSession detaches
 * the delegates from the previously shown session, then installs this view's alert and
 * media-permission delegates on the new one. The permission delegate grants camera media only to
 * http pages on localhost, after the session's Android permission request succeeds. isActive,
 * pause and the permission callback all dereference the stored session, so setSession must run
 * before any of them.
 */
package com.bratetra.android.webengine.gecko

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.util.AttributeSet

import app.engine.EngineSession
import app.gecko.GeckoEngineSession

import com.bratetra.android.webengine.EngineView

import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.PermissionDelegate
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.MediaCallback
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.MediaSource
import org.mozilla.geckoview.GeckoSession.PromptDelegate
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AlertPrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse
import org.mozilla.geckoview.GeckoView

class GeckoEngineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : EngineView(context, attrs, defStyleAttr) {

    private val view: GeckoView = GeckoView(context).also {
        addView(it)
    }
    /**
     * Stays null until setSession, and every !! use of it depends on that call.
     */
    private var session: GeckoEngineSession? = null
    private val promptDelegate: AlertPromptDelegate = AlertPromptDelegate(context)
    private val permissionDelegate: PermissionDelegate = object : PermissionDelegate {
        override fun onMediaPermissionRequest(
            geckoSession: GeckoSession, uri: String, mediaSources: Array<MediaSource>?, secondaryMediaSources: Array<MediaSource>?,
            callback: MediaCallback
        ) {
            // Only local pages may ask for the camera.
            if (isLocalOrigin(uri)) {
                // The grant runs asynchronously, whenever the session reports the outcome of the
                // CAMERA request.
                session!!.requestPermissions(arrayOf(Manifest.permission.CAMERA)) { granted ->
                    if (granted) {
                        // Grants only the first video source and passes null for audio, so no
                        // microphone source is granted.
                        callback.grant(
                            mediaSources?.get(0), null
                        )
                    } else {
                        callback.reject()
                    }
                }
            } else {
                callback.reject()
            }
        }
    }

    private fun isLocalOrigin(uri: String): Boolean {
        val parsed = Uri.parse(uri)
        return "http".equals(parsed.scheme, ignoreCase = true) &&
            "localhost".equals(parsed.host, ignoreCase = true)
    }

    override fun isActive(): Boolean {
        // Reports whether the session's history can go back.
        return session!!.canGoBack
    }

    override fun destroy() {
        removeAllViews()
        onDetachedFromWindow()
    }

    override fun pause() {
        session!!.goBack()
    }

    override fun setSession(session: EngineSession) {
        // Must come before the new session is installed, or the old session would keep sending
        // prompts and permission requests to this view.
        clearDelegates()
        val geckoSession = session as GeckoEngineSession
        val streamSession: GeckoSession = geckoSession.session
        streamSession.setPromptDelegate(promptDelegate)
        streamSession.setPermissionDelegate(permissionDelegate)
        view.setSession(streamSession)
        this.session = geckoSession
    }

    /**
     * Reads the session currently shown by the GeckoView, which is null before the first
     * setSession.
     */
    private fun clearDelegates() {
        val session = view.session
        if (session != null) {
            session.setPromptDelegate(null)
            session.setPermissionDelegate(null)
        }
    }

    private class AlertPromptDelegate(private val context: Context) : PromptDelegate {
        override fun onAlertPrompt(
            session: GeckoSession,
            prompt: AlertPrompt
        ): GeckoResult<PromptResponse> {
            val result = GeckoResult<PromptResponse>()
            val dialog = AlertDialog.Builder(context)
                .setTitle(prompt.title)
                .setMessage(prompt.message)
                .setPositiveButton("ok", null)
                .create()
            // The OK button has no listener but still dismisses the dialog, so every way of
            // closing it completes the result.
            dialog.setOnDismissListener { result.complete(prompt.dismiss()) }
            dialog.show()
            return result
        }
    }
}
