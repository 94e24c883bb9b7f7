/*
 * Manages downloadable web bundles through BundleManager: download and unzip into a directory
 * under the bundle root, list, delete, select the current one, and point the bridge at it. On load
 * it drops the stored current bundle if its directory fails validation or, when config sets
 * bundleVersion, if isVersionNewer rejects the directory name against it. Bundle names from JS go
 * through bundleDir, which accepts only paths strictly inside the root. Downloads run in a
 * MainScope cancelled on destroy. setCurrentBundle only stores the path, and reload applies it.
 */
package com.bratetra.plugins.updater

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import net.lingala.zip4j.exception.ZipException
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@CapacitorPlugin(name = "Updater")
class UpdaterPlugin : Plugin() {

    companion object {
        const val TAG = "UpdaterPlugin"
        private const val KEY_URL = "url"
        private const val KEY_BUNDLE_NAME = "bundleName"
        private const val KEY_PACKAGE_NAME = "packageName"
        private const val KEY_HEADER = "header"
        private const val KEY_BUNDLE_VERSION = "bundleVersion"
    }

    /**
     * Assigned in load, so plugin methods rely on load having run first.
     */
    lateinit var impl: BundleManager
    private val scope = MainScope()

    override fun load() {
        impl = BundleManager(activity)

        // 验证当前 bundle 是否有效
        impl.getServerBasePath()?.let { path ->
            val currentDir = File(path)
            if (BundleManager.validateBundle(currentDir) == null) {
                // 无效 bundle，重置路径
                impl.setServerBasePath(null)
            } else {
                // 检查当前版本是否满足要求
                val requiredVersion = config.getString(KEY_BUNDLE_VERSION)
                if (requiredVersion != null) {
                    val currentVersion = currentDir.name
                    if (!isVersionNewer(currentVersion, requiredVersion)) {
                        // 当前版本不满足要求，重置路径
                        impl.setServerBasePath(null)
                    }
                }
            }
        }
    }

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        scope.cancel()
    }

    @PluginMethod
    fun downloadBundle(call: PluginCall) {
        val url = call.getString(KEY_URL)!!
        val bundleName = call.getString(KEY_BUNDLE_NAME)!!
        // An absent header object gives null, which is what downloadZip then receives.
        val header = call.getObject(KEY_HEADER, null)?.run {
            val headerMap = mutableMapOf<String, String>()
            keys().forEach { key ->
                headerMap[key] = getString(key)!!
            }
            headerMap
        }
        // Checked before launching, so a name such as ../x is rejected without downloading
        // anything.
        val targetDir = bundleDir(bundleName)
        if (targetDir == null) {
            call.reject("invalid bundleName")
            return
        }
        scope.launch {
            val zipPath = impl.downloadZip(url, bundleName, header)
            if (zipPath == null) {
                call.reject("downloadBundle failed")
                return@launch
            }

            // Unzip and validation run on the IO dispatcher. A bundle that fails validation has
            // its directory deleted. The finally block removes the zip after success, failure or a
            // ZipException alike.
            val isValid = withContext(Dispatchers.IO) {
                try {
                    BundleManager.unzip(zipPath, targetDir.absolutePath)
                    // 验证解压后的 bundle 有效性
                    BundleManager.validateBundle(targetDir)?.let { true } ?: run {
                        targetDir.deleteRecursively()
                        false
                    }
                } catch (e: ZipException) {
                    e.printStackTrace()
                    false
                } finally {
                    File(zipPath).delete()
                }
            }

            if (isValid) {
                call.resolve()
            } else {
                // Both a ZipException and a failed validation end with this message.
                call.reject("invalid bundle: index.html not found")
            }
        }
    }

    @PluginMethod
    fun getCurrentBundle(call: PluginCall) {
        val result = JSObject()
        result.put("data", impl.getServerBasePath()?.let { File(it).name })
        call.resolve(result)
    }

    @PluginMethod
    fun setCurrentBundle(call: PluginCall) {
        try {
            val name = call.getString(KEY_BUNDLE_NAME)
            // A missing bundleName passes null, the same value load uses to reset. The bridge
            // keeps serving its current content until reload.
            impl.setServerBasePath(name)
            call.resolve()
        } catch (e: Exception) {
            call.reject(e.message)
        }
    }

    @PluginMethod
    fun listBundles(call: PluginCall) {
        val result = JSObject()
        result.put("data", JSArray(impl.listBundles()))
        call.resolve(result)
    }

    @PluginMethod
    fun deleteBundle(call: PluginCall) {
        val name = call.getString(KEY_BUNDLE_NAME)!!
        if (bundleDir(name) == null) {
            call.reject("invalid bundleName")
            return
        }
        if (impl.removeBundle(name)) {
            call.resolve()
        } else {
            call.reject("不允许删除currentBundle")
        }
    }

    private fun bundleDir(name: String): File? {
        // Canonicalizing both sides resolves dots and links, so only real subpaths pass. Example:
        // with root /data/b, v2 gives /data/b/v2 and passes; ../x gives /data/x and . gives
        // /data/b itself, and both fail the separator check.
        val root = File(impl.bundleRoot(), ".").canonicalFile
        val target = File(root, name).canonicalFile
        return if (target.path.startsWith(root.path + File.separator)) target else null
    }

    @PluginMethod
    fun reload(call: PluginCall) {
        val basePath = impl.getServerBasePath()
        if (basePath != null) {
            bridge.setServerBasePath(basePath)
        } else {
            // With no stored bundle, the bridge returns to the packaged public assets.
            bridge.setServerAssetPath("public")
        }
        call.resolve()
    }
}
