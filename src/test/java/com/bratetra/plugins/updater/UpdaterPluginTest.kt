/*
 * Tests the Updater plugin against a local MockWebServer that serves zip archives built in the
 * test. A downloaded bundle is unpacked, listed, made current, served after reload and deleted. An
 * archive without index.html, an HTTP error and a name that leaves the bundle folder are all
 * refused. A saved bundle older than the configured bundleVersion is dropped when the activity
 * starts.
 */
package com.bratetra.plugins.updater

import com.bratetra.mobile.ConfiguredActivity
import com.bratetra.mobile.PageBridge
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdaterPluginTest {
    private val activity = PageBridge.start().get()
    private val page = PageBridge.of(activity)
    /**
     * JUnit builds a new instance for each test, so each test starts its own server here, and
     * stopServer shuts it down afterwards.
     */
    private val server = MockWebServer().apply { start() }

    @After
    fun stopServer() = server.shutdown()

    private fun zip(vararg files: String): MockResponse {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            files.forEach { zip.putNextEntry(ZipEntry(it)); zip.write("<p>$it</p>".toByteArray()); zip.closeEntry() }
        }
        // The bytes are taken only after use has closed the zip stream, since closing writes the
        // archive's central directory.
        return MockResponse().setBody(Buffer().write(bytes.toByteArray()))
    }

    private fun download(name: String) = page.call("Updater", "downloadBundle",
        JSONObject().put("url", server.url("/bundle.zip").toString()).put("bundleName", name)
            .put("header", JSONObject().put("Authorization", "token")))

    private fun bundle(method: String, name: String? = null) =
        page.call("Updater", method, JSONObject().apply { name?.let { put("bundleName", it) } })

    @Test
    fun downloadsAndServesABundle() {
        server.enqueue(zip("index.html", "app.js"))
        assertTrue(download("1.2.0").success)
        assertEquals("token", server.takeRequest().getHeader("Authorization"))
        assertEquals("[\"1.2.0\"]", bundle("listBundles").data.getJSONArray("data").toString())

        assertTrue(bundle("setCurrentBundle", "1.2.0").success)
        assertEquals("1.2.0", bundle("getCurrentBundle").data.getString("data"))
        assertTrue(bundle("reload").success)
        assertTrue(activity.bridge.serverBasePath.endsWith("/bundle/1.2.0"))
        assertEquals("不允许删除currentBundle", bundle("deleteBundle", "1.2.0").message)

        // With no bundleName the current bundle is cleared, which is what lets the same delete
        // succeed next.
        assertTrue(bundle("setCurrentBundle").success)
        assertFalse(bundle("getCurrentBundle").data.has("data"))
        assertTrue(bundle("deleteBundle", "1.2.0").success)
        assertEquals("[]", bundle("listBundles").data.getJSONArray("data").toString())
    }

    @Test
    fun rejectsWhatIsNoBundle() {
        server.enqueue(zip("app.js"))
        assertEquals("invalid bundle: index.html not found", download("1.3.0").message)
        server.enqueue(MockResponse().setResponseCode(404))
        assertEquals("downloadBundle failed", download("1.4.0").message)
        // No response is queued for this call, so the test expects the name to be refused before
        // any request reaches the server.
        assertEquals("invalid bundleName", download("../outside").message)
        assertEquals("[]", bundle("listBundles").data.getJSONArray("data").toString())
    }

    @Test
    fun dropsAnOlderBundleOnLoad() {
        val prefs = activity.getSharedPreferences("CapWebViewSettings", 0)
        // For each bundle, its folder is saved as serverBasePath and a new activity starts with
        // bundleVersion 1.2.0. 1.0.5 is older, so it is expected to be dropped and leave no
        // current bundle, while 1.3.0 is newer and stays current.
        for ((bundle, kept) in listOf("1.0.5" to false, "1.3.0" to true)) {
            val dir = java.io.File(BundleManager(activity).bundleRoot(), bundle).apply { mkdirs() }
            java.io.File(dir, "index.html").writeText("<p>$bundle</p>")
            prefs.edit().putString("serverBasePath", dir.absolutePath).commit()
            ConfiguredActivity.plugins = JSONObject().put("Updater", JSONObject().put("bundleVersion", "1.2.0"))
            val configured = PageBridge.of(Robolectric.buildActivity(ConfiguredActivity::class.java).setup().get())
            assertEquals(kept, configured.call("Updater", "getCurrentBundle").data.has("data"))
        }
    }

    @Test
    fun comparesVersionsPartByPart() {
        assertTrue(isVersionNewer("1.2.1", "1.2.0"))
        assertFalse(isVersionNewer("1.0.5", "1.2.0"))
        assertFalse(isVersionNewer("1.2.0", "1.2.0"))
    }
}
