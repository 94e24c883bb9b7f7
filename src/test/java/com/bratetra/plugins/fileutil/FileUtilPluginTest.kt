/*
 * Exercises the FileUtil plugin through the page bridge of a started MainActivity: picking,
 * exporting, storage access, assets, archives and HTTP transfers. PageBridge.answer and
 * PageBridge.deny play the system picker and permission dialog, and files come from the Documents
 * provider once installed. Each test instance gets its own activity and MockWebServer, and
 * stopServer shuts the server down afterwards. Upload and download progress arrive as events named
 * after the operation and the file Uri, so tests subscribe before making the call.
 */
package com.bratetra.plugins.fileutil

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import com.bratetra.mobile.Documents
import com.bratetra.mobile.PageBridge
import java.io.File
import java.net.ServerSocket
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder

@RunWith(RobolectricTestRunner::class)
class FileUtilPluginTest {
    /**
     * The controller is kept so that rejectsPickersInTheBackground can pause and stop the
     * activity.
     */
    private val controller = PageBridge.start()
    private val activity = controller.get()
    private val page = PageBridge.of(activity)
    private val server = MockWebServer().apply { start() }
    private val dir = activity.filesDir

    /**
     * Runs after each test, shutting down the server that the instance started.
     */
    @After
    fun stopServer() = server.shutdown()

    /**
     * Builds call options from name-value pairs; values may be strings, arrays or objects.
     */
    private fun options(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

    @Test
    fun picksOneFileAtATime() {
        // Posted without waiting, because the answer only comes once the picker returns.
        val id = page.post("FileUtil", "pickFile", options("filter" to JSONArray().put("text/plain")))
        PageBridge.until { shadowOf(activity).peekNextStartedActivityForResult() }
        // A second pick while the first is pending is rejected at once with the plugin's message.
        val second = page.call("FileUtil", "pickFile")
        assertEquals("文件选择进行中，请勿重复操作", second.message)
        // The provider must be installed before the plugin resolves the picked content Uri.
        Documents.install()
        val picked = Documents.uri(File(dir, "picked.txt").apply { writeText("text") })
        // The returned intent is the plugin's request, checked to be an open-document picker.
        val intent = PageBridge.answer(activity, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.action)
        // The picked file is answered with its Uri as a string, unchanged.
        assertEquals(picked.toString(), page.next(id).data.getString("file"))

        val cancelled = page.post("FileUtil", "pickFile")
        PageBridge.answer(activity, Activity.RESULT_CANCELED, null)
        assertEquals("用户取消", page.next(cancelled).message)

        // A file that can't be read asks for the storage permission; a denial ends the pick.
        val unreadable = page.post("FileUtil", "pickFile")
        // gone.txt is never written, so the plugin cannot read it.
        PageBridge.answer(activity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(dir, "gone.txt"))))
        PageBridge.deny(activity)
        assertEquals("文件权限未授予", page.next(unreadable).message)
    }

    @Test
    fun exportsIntoTheCreatedDocument() {
        // A missing source is rejected before any picker is started.
        assertEquals("来源文件不存在", page.call("FileUtil", "exportFile", options("source" to "$dir/none", "fileName" to "a.txt")).message)
        val source = File(dir, "report.txt").apply { writeText("report") }
        val target = File(dir, "exported.txt").apply { createNewFile() }
        val id = page.post("FileUtil", "exportFile", options("source" to source.path, "fileName" to "exported.txt"))
        // The "created" document is a file Uri of an empty target, into which the plugin must copy
        // the source.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, PageBridge.answer(activity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target))).action)
        assertTrue(page.next(id).success)
        assertEquals("report", target.readText())

        // With a directory as the source, copying fails after the picker answers, and the
        // rejection message carries the I/O error.
        val folder = page.post("FileUtil", "exportFile", options("source" to dir.path, "fileName" to "exported.txt"))
        PageBridge.answer(activity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        assertTrue(page.next(folder).message!!.contains("Is a directory"))
    }

    @Test
    fun grantsAccessToTheStorageRoot() {
        // The device's primary storage, whose root the user picks.
        shadowOf(activity.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(), "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build())
        val id = page.post("FileUtil", "requestStorageAccess")
        // The tree Uri of the primary volume's root, which the plugin must map to the volume's
        // directory.
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, PageBridge.answer(activity, Activity.RESULT_OK, Intent().setData(tree)).action)
        // The path comes from the primary volume added above, so it equals the external storage
        // directory.
        assertEquals(Environment.getExternalStorageDirectory().absolutePath, page.next(id).data.getString("absolutePath"))
    }

    @Test
    fun rejectsPickersInTheBackground() {
        // Stopped, the activity is no longer in the foreground, so pickFile is rejected without
        // starting a picker.
        controller.pause().stop()
        assertEquals("应用未处于前台", page.call("FileUtil", "pickFile").message)
    }

    @Test
    fun readsAndCopiesAssets() {
        assertTrue(page.call("FileUtil", "readAssets", options("path" to "public/index.html")).data.getString("data")!!.contains("<html>"))
        // An empty path counts as missing.
        assertEquals("path is required", page.call("FileUtil", "readAssets", options("path" to "")).message)
        assertTrue(page.call("FileUtil", "copyAssets", options("src" to "public/index.html", "dest" to "$dir/index.html")).success)
        assertTrue(File(dir, "index.html").readText().contains("<html>"))
        val web = page.call("FileUtil", "getWebPath", options("uri" to Uri.fromFile(File(dir, "index.html")).toString()))
        assertEquals("https://localhost/_capacitor_file_$dir/index.html", web.data.getString("webPath"))
        assertTrue(page.call("FileUtil", "getAccessibleAbsolutePaths").success)
    }

    @Test
    fun compressesAndExtractsZips() {
        File(dir, "in").mkdirs()
        File(dir, "in/a.txt").writeText("a")
        val zip = "$dir/out.zip"
        // Compressing the folder "in" keeps its name as the entry prefix, so extraction yields
        // x/in/a.txt.
        assertTrue(page.call("FileUtil", "compressArchive", options("input" to JSONArray().put("$dir/in"), "output" to zip)).success)
        assertTrue(page.call("FileUtil", "extractArchive", options("input" to zip, "output" to "$dir/x")).success)
        assertEquals("a", File(dir, "x/in/a.txt").readText())
        val broken = "$dir/broken.zip"
        // One missing input fails the whole archive, with a message naming the missing path.
        assertTrue(page.call("FileUtil", "compressArchive", options("input" to JSONArray().put("$dir/in/a.txt").put("$dir/none"), "output" to broken)).message!!.contains("none"))
        PageBridge.until { File(broken).takeUnless { it.exists() } } // deleted just after the call is rejected

        // An entry named "../evil.txt" would resolve outside the output directory.
        ZipOutputStream(File(dir, "evil.zip").outputStream()).use { it.putNextEntry(ZipEntry("../evil.txt")); it.closeEntry() }
        // Such an entry is rejected, with its name after "invalid entry:".
        assertEquals("invalid entry:../evil.txt", page.call("FileUtil", "extractArchive", options("input" to "$dir/evil.zip", "output" to "$dir/y")).message)
        // Only the format option is changed; "rar" is rejected by name.
        assertEquals("unsupported format:rar", page.call("FileUtil", "extractArchive", options("input" to zip, "output" to "$dir/z", "format" to "rar")).message)
    }

    @Test
    fun uploadsAndDownloadsWithProgress() {
        val file = File(dir, "up.txt").apply { writeText("hello") }
        val uri = Uri.fromFile(file).toString()
        // The enqueued response lets the test check that body and headers come back in the answer.
        server.enqueue(MockResponse().setBody("ok").setHeader("X-Id", "7"))
        // Progress events use the name "uploadFile_" plus the file Uri; subscribing first means
        // none are missed.
        val progress = page.listen("FileUtil", "uploadFile_$uri")
        val upload = page.call("FileUtil", "uploadFile", options("url" to server.url("/up").toString(), "fileUri" to uri,
            "headers" to JSONObject().put("Token", "t")))
        assertEquals("ok", upload.data.getString("body"))
        assertEquals("7", upload.data.getJSONObject("header").getString("X-Id"))
        // total is the file's size: "hello" is 5 bytes.
        assertEquals(5, page.next(progress).data.getInt("total"))
        val sent = server.takeRequest()
        assertEquals("hello", sent.body.readUtf8())
        assertEquals("t", sent.getHeader("Token"))

        // A 500 status still gives an answer whose data carries the response body.
        server.enqueue(MockResponse().setResponseCode(500).setBody("broken"))
        // Each file part is [field name, file Uri] and each value part is [field name, value].
        val multipart = page.call("FileUtil", "uploadMultipart", options("url" to server.url("/multi").toString(),
            "fileParts" to JSONArray().put(JSONArray().put("file").put(uri)), "valueParts" to JSONArray().put(JSONArray().put("name").put("n"))))
        assertEquals("broken", multipart.data.getString("body"))
        val body = server.takeRequest().body.readUtf8()
        // The multipart body must hold the value field, the file's name and its content.
        assertTrue(body.contains("name=\"name\"") && body.contains("filename=\"up.txt\"") && body.contains("hello"))

        val target = Uri.fromFile(File(dir, "down.txt")).toString()
        server.enqueue(MockResponse().setBody("downloaded"))
        val downloads = page.listen("FileUtil", "downloadFile_$target")
        assertTrue(page.call("FileUtil", "downloadFile", options("url" to server.url("/d").toString(), "fileUri" to target)).success)
        assertEquals("downloaded", File(dir, "down.txt").readText())
        // current reaches 10, the length of "downloaded".
        assertEquals(10, page.next(downloads).data.getInt("current"))
        server.enqueue(MockResponse().setBody("again"))
        // A second download to the now existing target is rejected with a message naming the file.
        assertTrue(page.call("FileUtil", "downloadFile", options("url" to server.url("/d").toString(), "fileUri" to target)).message!!.contains("down.txt"))
    }

    @Test
    fun sendsAnUploadWhileReadingIt() {
        // 16 shl 20 bytes is 16 MiB, far more than the socket buffers can hold while the server
        // reads nothing.
        val big = File(dir, "big.bin").apply { writeBytes(ByteArray(16 shl 20)) }
        val uri = Uri.fromFile(big).toString()
        // A server that takes the connection and reads nothing: the upload can't run ahead of it.
        val stalled = ServerSocket(0).apply { soTimeout = 10 }
        val progress = page.listen("FileUtil", "uploadFile_$uri")
        val id = page.post("FileUtil", "uploadFile", options("url" to "http://127.0.0.1:${stalled.localPort}/", "fileUri" to uri))
        // A timed-out accept becomes null, so until keeps running the looper until the upload
        // connects.
        val peer = PageBridge.until { runCatching { stalled.accept() }.getOrNull() }
        var read = 0L
        // Keeps the last progress value and stops once no event arrives within 500 ms.
        while (true) read = runCatching { page.next(progress, 500) }.getOrNull()?.data?.getLong("current") ?: break
        // The upload must have sent something but not the whole file, showing that progress
        // follows what was actually sent.
        assertTrue(read in 1 until big.length())
        peer.close()
        // Closing both ends makes the stalled upload fail, so its call is rejected.
        stalled.close()
        assertFalse(page.next(id).success)
    }
}
