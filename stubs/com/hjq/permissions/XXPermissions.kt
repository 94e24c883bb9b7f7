// Stand-in for XXPermissions (com.hjq.permissions), which is not served: only the members the
// project calls. See the README.
package com.hjq.permissions

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Collects permissions and requests them through Android's runtime permission request. */
class XXPermissions private constructor(private val context: Context) {
    private val permissions = mutableListOf<String>()
    private var interceptor: OnPermissionInterceptor = object : OnPermissionInterceptor {}

    fun permission(permission: String) = apply { permissions.add(permission) }

    fun permission(vararg permissions: String) = apply { this.permissions.addAll(permissions) }

    fun permission(permissions: List<String>) = apply { this.permissions.addAll(permissions) }

    @JvmName("permissionArray")
    fun permission(permissions: Array<String>) = apply { this.permissions.addAll(permissions) }

    fun interceptor(interceptor: OnPermissionInterceptor) = apply { this.interceptor = interceptor }

    /** The library would check the manifest's declarations; nothing to skip here. */
    fun unchecked() = this

    fun request(callback: OnPermissionCallback?) {
        val all = permissions.distinct()
        if (all.all { isGranted(context, it) }) {
            callback?.onGranted(all, true)
            return
        }
        interceptor.launchPermissionRequest(findActivity(context), all, callback)
    }

    companion object {
        @JvmStatic
        fun with(context: Context) = XXPermissions(context)

        @JvmStatic
        fun isGranted(context: Context, permission: String) =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

        @JvmStatic
        fun isGranted(context: Context, permissions: Array<String>) = permissions.all { isGranted(context, it) }

        private tailrec fun findActivity(context: Context): Activity = when (context) {
            is Activity -> context
            is ContextWrapper -> findActivity(context.baseContext)
            else -> throw IllegalStateException("permissions are requested from an activity")
        }
    }
}
