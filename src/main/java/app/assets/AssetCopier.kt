/*
 * Copies one asset to a file path, recording in private SharedPreferences, keyed by the asset
 * path, which version was copied. copyAsset asks isCopied first and returns on a match. Otherwise
 * it streams the asset and calls markCopied only after the write, so a copy that throws is retried
 * on the next call.
 */
package app.assets

import android.content.Context
import android.content.SharedPreferences
import android.content.res.AssetManager

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class AssetCopier private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(".copy_assets", Context.MODE_PRIVATE)
    private val assets: AssetManager = context.assets

    private fun isCopied(key: String, version: Int?): Boolean {
        if (version == null) {
            return false
        }

        if (version < 0) {
            return false
        }

        // A missing entry reads as -1. With 3 stored, version 3 skips the copy and version 4
        // copies again. A null or negative version always copies.
        return prefs.getInt(key, -1) == version
    }

    private fun markCopied(key: String, value: Int) {
        val editor = prefs.edit()
        editor.putInt(key, value)
        editor.apply()
    }

    @Throws(IOException::class)
    fun copyAsset(from: String, to: String, version: Int?) {
        if (isCopied(from, version)) {
            return
        }
        assets.open(from).use { input ->
            val file = File(to)
            if (file.isDirectory) {
                throw IOException("目标必须是文件")
            }
            if (!file.exists()) {
                // The path in to must have a parent directory, since parentFile is asserted
                // non-null here.
                file.parentFile!!.mkdirs()
            }
            FileOutputStream(file).use { output ->
                input.copyTo(
                    output
                )
            }
            // A null version leaves no record, so that asset is copied again on every call.
            val v = version ?: return
            markCopied(from, v)
        }
    }

    companion object {
        fun create(context: Context): AssetCopier {
            return AssetCopier(context)
        }
    }
}
