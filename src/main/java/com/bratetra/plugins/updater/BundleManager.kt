/*
 * Downloads bundle archives into the app cache and manages unpacked bundle directories under a
 * bundle root. It tracks which bundle the web view serves through the "serverBasePath" preference.
 * downloadZip fetches an archive to cache/zip, unzip extracts it, and setServerBasePath marks a
 * directory active only once validateBundle finds its index.html. Every path built from a
 * caller-supplied name is first checked with isInside against its parent, and removeBundle refuses
 * to delete the active bundle.
 */
package com.bratetra.plugins.updater

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import java.io.IOException
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException

class BundleManager(private val context: Context) {

    private suspend fun download(
        url: String,
        dir: String,
        fileName: String,
        header: Map<String, String>?
    ): String? =
        withContext(Dispatchers.IO) f@{
            val destDir = File(dir)
            if (!destDir.exists()) {
                if (!destDir.mkdirs()) {
                    return@f null
                }
            }
            val client = OkHttpClient();
            val request: Request = Request.Builder().run {
                url(url);
                header?.let { headers(it.toHeaders()) }
                build()
            }
            val call = client.newCall(request);
            val destFile = File(destDir, fileName)
            // Rejects file names that resolve outside destDir, such as ones with "../" segments,
            // before the request is executed.
            if (!isInside(destDir, destFile)) {
                return@f null
            }
            val filePath = destFile.absolutePath;

            // execute blocks the thread, hence the IO dispatcher; network errors are printed and
            // turned into a null result.
            val response = try {
                call.execute()
            } catch (e: IOException) {
                e.printStackTrace()
                return@f null
            }
            // Non-2xx responses are closed here; on success, use closes the body stream instead.
            if (!response.isSuccessful) {
                response.close()
                return@f null
            }
            try {
                val inputStream = response.body!!.byteStream()
                // Returns the absolute path after copying the whole body; a write failure returns
                // null and can leave a partial file behind.
                inputStream.use { input ->
                    destFile.outputStream().use { output -> input.copyTo(output) }
                    filePath
                }
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }


    suspend fun downloadZip(url: String, name: String, header: Map<String, String>?): String? {
        return download(url, File(cacheDir(), "zip").absolutePath, "$name.zip", header)
    }

    fun removeBundle(bundleName: String): Boolean {
        val root = bundleRoot()
        val bundleToRemove = File(root, bundleName)
        if (!isInside(root, bundleToRemove)) {
            return false
        }
        // The bundle currently being served is never deleted; a bundle that does not exist still
        // counts as removed and returns true.
        return if (getServerBasePath() == bundleToRemove.absolutePath) {
            false;
        } else {
            if (bundleToRemove.exists()) {
                if (bundleToRemove.isDirectory) {
                    bundleToRemove.deleteRecursively()
                } else {
                    // A plain file with the bundle's name is only logged, not deleted, yet the
                    // call still returns true.
                    Log.e("Updater", "")
                }
            }
            true
        }
    }

    private fun cacheDir(): File {
        return context.externalCacheDir ?: context.cacheDir
    }

    /**
     * Compares canonical paths with a trailing separator, so base itself never counts as inside. A
     * sibling also fails: with base "/x/bundle", the child "/x/bundle2" lacks the prefix
     * "/x/bundle/".
     */
    private fun isInside(base: File, child: File): Boolean {
        val basePath = base.canonicalPath
        return child.canonicalPath.startsWith(basePath + File.separator)
    }

    fun bundleRoot(): File {
        return context.getExternalFilesDir("bundle")
            ?: File(context.filesDir, "bundle")
    }


    fun getServerBasePath(): String? {
        val prefs = context.getSharedPreferences("CapWebViewSettings", Activity.MODE_PRIVATE)
        return prefs.getString("serverBasePath", null)
    }

    fun listBundles(): List<String> {
        val bundleRoot = bundleRoot()
        return mutableListOf<String>().apply {
            // listFiles returns null when the root is missing or unreadable, which gives an empty
            // list.
            val files = bundleRoot.listFiles() ?: return this;
            files.forEach {
                if (it.isDirectory) {
                    add(it.name);
                } else {
                    Log.e("Updater", "found file in bundleRoot:${it.absolutePath}")
                }
            }
        };
    }

    /**
     * Null clears the active bundle. Otherwise the name must be a directory inside bundleRoot
     * holding index.html, or an Exception with an empty message is thrown before anything is
     * stored.
     */
    fun setServerBasePath(bundleName: String?) {
        var path: String? = null;
        if (bundleName != null) {
            val root = bundleRoot()
            val dir = File(root, bundleName)
            if (!isInside(root, dir)) throw Exception("")
            if (!dir.exists()) throw Exception("")
            if (!dir.isDirectory) throw Exception("")
            path = validateBundle(dir) ?: throw Exception("");
        }
        val prefs: SharedPreferences =
            context.getSharedPreferences("CapWebViewSettings", Activity.MODE_PRIVATE)
        prefs.edit().let {
            // A null value removes the key, so getServerBasePath then returns null; apply writes
            // asynchronously.
            it.putString("serverBasePath",path);
            it.apply();
        }
    }

    companion object {
        /**
         * Returns the directory's absolute path when it holds index.html as a regular file,
         * otherwise null.
         */
        fun validateBundle(bundleDir: File): String? {
            return if (File(bundleDir, "index.html").let { index -> index.exists() && index.isFile }) {
                bundleDir.absolutePath
            } else {
                null
            }
        }

        @Throws(ZipException::class)
        fun unzip(zipFile: String, destDir: String) {
            ZipFile(zipFile).extractAll(destDir);
        }
    }
}
