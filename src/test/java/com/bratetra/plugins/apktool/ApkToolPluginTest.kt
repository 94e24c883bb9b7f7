/*
 * Checks that the ApkTool plugin starts the system installer for an existing file and rejects a
 * path that has no file.
 */
package com.bratetra.plugins.apktool

import android.content.Intent
import com.bratetra.mobile.PageBridge
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkToolPluginTest {
    @Test
    fun startsTheInstallerForAnExistingFile() {
        val activity = PageBridge.start().get()
        val page = PageBridge.of(activity)
        // The file lies in the app's private files directory, so the installer can only reach it
        // through a content Uri.
        val apk = File(activity.filesDir, "update.apk").apply { writeText("apk") }

        assertEquals(true, page.call("ApkTool", "installApk", JSONObject().put("path", apk.absolutePath)).success)
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The intent carries a Uri of the app's file provider, not a file path.
        assertEquals("com.bratetra.mobile.fileprovider", intent.data!!.authority)
        // Reading through the resolver proves the content Uri maps back to the same file: it must
        // read "apk".
        assertEquals(apk.readText(), activity.contentResolver.openInputStream(intent.data!!)!!.reader().readText())

        // The path is never created, so the call is rejected with the plugin's message.
        val missing = page.call("ApkTool", "installApk", JSONObject().put("path", File(activity.filesDir, "none.apk").path))
        assertEquals("can not install apk", missing.message)
    }
}
