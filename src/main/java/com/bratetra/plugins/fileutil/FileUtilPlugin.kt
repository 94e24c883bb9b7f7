/*
 * Exposes a Capacitor plugin named FileUtil that lets JavaScript pick files and folders through
 * StoragePicker, export files to picked locations, unpack and build zip archives, upload and
 * download over HTTP and read bundled assets. Methods that open a picker go through check, which
 * depends on the enable flag kept by the start and stop hooks. Picker results come back through
 * callbacks that turn StoragePicker.ResultCode into a resolve or a reject. Network and export work
 * runs in coroutines on the shared MainScope, and HTTP progress goes to listeners keyed by method
 * name plus file.
 */
package com.bratetra.plugins.fileutil

import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import com.getcapacitor.FileUtils
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import net.lingala.zip4j.exception.ZipException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.lingala.zip4j.ZipFile
import org.json.JSONObject
import com.anggrayudi.storage.file.getAbsolutePath
import com.anggrayudi.storage.file.FileFullPath
import com.anggrayudi.storage.file.DocumentFileCompat
import com.bratetra.plugins.fileutil.toList as toPairList

@CapacitorPlugin(name = "FileUtil")
class FileUtilPlugin : Plugin() {
    companion object {
        const val TAG = "FileUtilPlugin"
        private const val ERROR_DISABLED = "应用未处于前台"
        private const val ERROR_SOURCE_NOT_EXISTS = "来源文件不存在"
        private const val ERROR_WRITE_DENIED = "无法写入文件"
    }

    /**
     * Set in load, so any picker method used before load would throw an uninitialized-property
     * error.
     */
    internal lateinit var impl: StoragePicker
    /**
     * MainScope uses the main dispatcher, so launched blocks start on the UI thread unless they
     * switch context, as exportFile does with Dispatchers.IO.
     */
    internal val scope: CoroutineScope = MainScope()
    /**
     * Starts true and is then set by handleOnStart and handleOnStop, so picker calls are refused
     * while the activity is stopped.
     */
    private var enable = true

    // Rejects while the app is in the background, otherwise runs the action on the UI thread.
    private fun check(call: PluginCall, func: () -> Unit) {
        // The call is rejected at once; when enabled, func runs later on the UI thread, so the
        // call resolves asynchronously.
        if (!enable) {
            call.reject(ERROR_DISABLED)
            return
        }
        activity.runOnUiThread {
            func()
        }
    }

    override fun load() {
        impl = StoragePicker(activity)
    }

    /**
     * The when is exhaustive over the enum, so a new ResultCode fails to compile until it gets a
     * message here. Success maps to an empty string.
     */
    internal fun getErrorMessage(code: StoragePicker.ResultCode): String {
        return when (code) {
            StoragePicker.ResultCode.Success -> ""
            StoragePicker.ResultCode.Working -> "文件选择进行中，请勿重复操作"
            StoragePicker.ResultCode.Cancel -> "用户取消"
            StoragePicker.ResultCode.PermissionDenied -> "文件权限未授予"
            StoragePicker.ResultCode.SAFNotFound -> "SAF框架不可用"
            StoragePicker.ResultCode.RootPathNotSelected -> "未选择根目录"
            StoragePicker.ResultCode.ExpectedStorageNotSelected -> "未授予目标存储访问权限"
        }
    }

    @PluginMethod
    fun pickFile(call: PluginCall) = check(call) {
        // A missing filter becomes an empty array rather than null for pickFiles.
        val filter = call.getArray("filter")?.toList<String>()?.toTypedArray() ?: emptyArray()
        val path = call.getString("path") ?: Environment.getExternalStorageDirectory().absolutePath
        impl.pickFiles(
            false,
            FileFullPath(context, path),
            filter
        ) { code: StoragePicker.ResultCode, paths: List<DocumentFile>? ->
            if (code == StoragePicker.ResultCode.Success) {
                // Only the first picked document is returned. The !! relies on Success always
                // coming with at least one document.
                call.resolve(JSObject().apply {
                    put("file", paths!![0].uri.toString())
                })
            } else {
                // The reject code is the enum ordinal as text, so reordering ResultCode changes
                // the codes JavaScript sees.
                call.reject(getErrorMessage(code), code.ordinal.toString())
            }
        }
    }


    @PluginMethod
    fun getWebPath(call: PluginCall) {
        try {
            // A missing uri goes to the elvis branch and rejects. A parse or conversion failure
            // goes to the catch instead.
            call.getString("uri")?.let {
                call.resolve(JSObject().apply {
                    put("webPath", FileUtils.getPortablePath(context, bridge.localUrl, Uri.parse(it)))
                })
            } ?: call.reject("参数错误")
        } catch (e: Exception) {
            call.reject(e.message, JSObject())
        }
    }


    @PluginMethod
    fun extractArchive(call: PluginCall) {
        val format = call.getString("format", "zip")!!
        val input = call.getString("input")!!
        val output = call.getString("output")!!
        if (format == "zip") {
            try {
                val outDir = File(output)
                // mkdirs runs only when the directory is absent; its false result is treated as
                // failure.
                if (!outDir.exists() && !outDir.mkdirs()) {
                    call.reject("create output dir failed")
                    return
                }
                val zipFile = ZipFile(input)
                // The canonical base lets entries with ".." or symlinks be compared against the
                // real output directory.
                val baseDir = outDir.canonicalFile
                // Every entry is checked before anything is written, so one bad entry means no
                // files are extracted.
                for (header in zipFile.fileHeaders) {
                    val target = File(baseDir, header.fileName).canonicalFile
                    // The separator stops a sibling prefix from passing. With base /data/out,
                    // entry "../x" resolves to /data/x and fails. An entry inside /data/out2 would
                    // also fail, since "/data/out2/..." does not start with "/data/out/".
                    if (target != baseDir && !target.path.startsWith(baseDir.path + File.separator)) {
                        call.reject("invalid entry:${header.fileName}")
                        return
                    }
                }
                zipFile.extractAll(output)
                call.resolve()
            } catch (e: Exception) {
                call.reject(e.message)
                // File.delete only removes a file or an empty directory, so partly extracted
                // content is not removed here.
                File(output).delete()
            }
        } else {
            call.reject("unsupported format:$format")
        }
    }

    @PluginMethod
    fun compressArchive(call: PluginCall) {
        val format = call.getString("format", "zip")!!
        // Elements are cast to String below, so a non-string entry throws ClassCastException,
        // which the ZipException catch does not handle.
        val input = call.getArray("input")!!.toList<Any>()
        val output = call.getString("output")!!
        if (format == "zip") {
            try {
                // use closes the ZipFile after all entries are added, even when one fails.
                ZipFile(output).use {
                    input.onEach { path ->
                        val file = File(path as String)
                        if (file.isDirectory) {
                            // addFolder adds the directory with its contents; plain files go
                            // through addFile.
                            it.addFolder(file)
                        } else {
                            it.addFile(file)
                        }
                    }
                }
                call.resolve()
            } catch (e: ZipException) {
                call.reject(e.message)
                File(output).delete()
            }
        } else {
            call.reject("unsupported format:$format")
        }
    }

    @PluginMethod
    fun requestStorageAccess(call: PluginCall) = check(call) {
        val path = call.getString("path")
        // With no path, null is passed, leaving the start location to pickFolder.
        val pickLocation = path?.let { FileFullPath(context, it) }
        impl.pickFolder(
            pickLocation
        ) { code: StoragePicker.ResultCode, paths: List<DocumentFile>? ->
            if (code == StoragePicker.ResultCode.Success) {
                call.resolve(JSObject().apply {
                    // Returns the picked folder as an absolute filesystem path rather than its
                    // document uri.
                    put(
                        "absolutePath", paths!![0].getAbsolutePath(context)
                    )
                })
            } else {
                call.reject(getErrorMessage(code), code.ordinal.toString())
            }
        }
    }


    @PluginMethod
    fun getAccessibleAbsolutePaths(call: PluginCall) {
        val map = DocumentFileCompat.getAccessibleAbsolutePaths(context)
        // The map of accessible paths is wrapped in a JSONObject so it can become a JSObject for
        // the resolve.
        call.resolve(JSObject.fromJSONObject(JSONObject(map)))
    }

    @PluginMethod
    fun uploadFile(call: PluginCall) {
        val url = call.getString("url")!!
        val filePath = call.getString("fileUri")!!
        val headers = call.getObject("headers", JSObject())!!;
        val headersMap = headers.toMap()
        scope.launch {
            try {
                // The result pair holds the response headers first and the body second.
                val result = FileHttpUtil.uploadFile(context, url, filePath, headersMap) { current, total ->
                    val progress = JSObject()
                    progress.put("current", current)
                    progress.put("total", total)
                    // The event name includes the file path, so JavaScript must listen on
                    // "uploadFile_" plus the same path it passed.
                    notifyListeners("uploadFile_$filePath", progress)
                }
                call.resolve(JSObject().apply {
                    put("header", JSONObject(result.first))
                    put("body", result.second)
                })
            } catch (e: HttpResultException) {
                call.reject(e.message, JSObject().apply {
                    put("header", JSONObject(e.data.first))
                    put("body", e.data.second)
                })
            } catch (e: Exception) {
                call.reject(e.message, JSObject())
            }
        }
    }

    @PluginMethod
    fun downloadFile(call: PluginCall) {
        val url = call.getString("url")!!
        val fileUri = call.getString("fileUri")!!
        val path = Uri.parse(fileUri).path!!
        val headers = call.getObject("headers", JSObject())!!;
        val headersMap = headers.toMap()
        val overwrite = call.getBoolean("replaceExists", false)!!
        scope.launch {
            try {
                FileHttpUtil.download(url, path, headersMap, overwrite) { current, total ->
                    val progress = JSObject()
                    progress.put("current", current)
                    progress.put("total", total)
                    // The event key uses the original fileUri, not the extracted path.
                    notifyListeners("downloadFile_$fileUri", progress)
                }
                call.resolve()
            } catch (e: HttpResultException) {
                call.reject(e.message, JSObject().apply {
                    put("header", JSONObject(e.data.first))
                    put("body", e.data.second)
                })
            } catch (e: Exception) {
                call.reject(e.message, JSObject())
            }
        }
    }

    @PluginMethod
    fun uploadMultipart(call: PluginCall) {
        val url = call.getString("url")!!
        val fileParts = call.getArray("fileParts")!!
        // The aliased import keeps this package's toList apart from the generic JSArray.toList
        // used in other methods.
        val fileItems = fileParts.toPairList()
        val headers = call.getObject("headers", JSObject())!!;
        val headersMap = headers.toMap()
        // valueParts is optional and defaults to an empty array, so no form values are sent.
        val valueParts = call.getArray("valueParts", JSArray())!!
        val formValues = valueParts.toPairList()
        scope.launch {
            try {
                val result = FileHttpUtil.uploadMultipart(context, url, fileItems, headersMap, formValues) { fileUri, current, total ->
                    val progress = JSObject();
                    progress.put("current", current)
                    progress.put("total", total)
                    // Progress comes per file part, so each file in fileParts gets its own event
                    // name.
                    notifyListeners("uploadMultipart_${fileUri}", progress)
                }
                call.resolve(JSObject().apply {
                    put("header", JSONObject(result.first))
                    put("body", result.second)
                })
            } catch (e: HttpResultException) {
                call.reject(e.message, JSObject().apply {
                    put("header", JSONObject(e.data.first))
                    put("body", e.data.second)
                })
            } catch (e: Exception) {
                call.reject(e.message, JSObject())
            }
        }
    }

    @PluginMethod
    fun exportFile(call: PluginCall) {
        check(call) {
            // return@check with reject works because reject returns Unit, which ends the lambda
            // early.
            val sourcePath = call.getString("source") ?: return@check call.reject("必须指定来源文件")
            // Checked before the picker opens, so the user is not asked for a target when the
            // source is missing.
            if (!File(sourcePath).exists()) {
                return@check call.reject(ERROR_SOURCE_NOT_EXISTS)
            }
            val fileName = call.getString("fileName") ?: return@check call.reject("必须指定文件名")
            val mimeType = call.getString("mimeType") ?: "text/plain"
            val path = call.getString("path") ?: Environment.getExternalStorageDirectory().absolutePath
            impl.pickFile(
                mimeType, fileName, FileFullPath(context, path), callback = { code, paths ->
                    if (code == StoragePicker.ResultCode.Success) {
                        val targetDoc = paths!![0]
                        if (!targetDoc.canWrite()) {
                            Log.e(TAG, ERROR_WRITE_DENIED)
                            return@pickFile call.reject(ERROR_WRITE_DENIED)
                        }
                        val source = File(sourcePath)
                        // Checked again because the file can be removed while the user is in the
                        // picker.
                        if (!source.exists()) {
                            return@pickFile call.reject(ERROR_SOURCE_NOT_EXISTS)
                        }
                        // The stream is opened on the UI thread inside the callback, and only the
                        // copy moves to the IO dispatcher.
                        val outputStream = context.contentResolver.openOutputStream(targetDoc.uri) ?: return@pickFile call.reject(
                            ERROR_WRITE_DENIED
                        )
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) {
                                    // Both streams are closed by use, whether or not the copy
                                    // succeeds.
                                    outputStream.use { output ->
                                        FileInputStream(source).use { it.copyTo(output) }
                                    }
                                }
                                call.resolve()
                            } catch (e: IOException) {
                                call.reject(e.message)
                            }
                        }
                    } else {
                        call.reject(getErrorMessage(code), code.ordinal.toString())
                    }
                })
        }
    }

    @PluginMethod
    fun readAssets(call: PluginCall) {
        // An empty path is treated like a missing one. also returns the string, so the elvis
        // reject runs only when there is no usable path.
        call.getString("path")?.takeIf { it.isNotEmpty() }?.also {
            try {
                val bytes = context.assets.open(it).use { stream -> stream.readBytes() }
                call.resolve(JSObject().apply {
                    // The asset is read whole into memory and decoded as UTF-8.
                    put("data", bytes.toString(Charsets.UTF_8))
                })
            } catch (e: IOException) {
                call.reject(e.message)
            }
        } ?: call.reject("path is required")
    }

    @PluginMethod
    fun copyAssets(call: PluginCall) {
        val src = call.getString("src")
        val dest = call.getString("dest")
        // Either value being null or empty rejects without touching the filesystem.
        if (src.isNullOrEmpty() || dest.isNullOrEmpty()) call.reject("src and dest is required")
        else {
            try {
                context.assets.open(src).use { binaryStream ->
                    FileOutputStream(dest).use { binaryStream.copyTo(it) }
                }
                call.resolve()
            } catch (e: Exception) {
                call.reject(e.message)
            }
        }
    }

    override fun handleOnStart() {
        // Set back on start, so picker methods work again once the activity is visible.
        enable = true
    }

    override fun handleOnStop() {
        enable = false
    }
}
