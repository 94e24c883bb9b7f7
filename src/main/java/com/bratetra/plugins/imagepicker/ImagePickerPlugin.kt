package com.bratetra.plugins.imagepicker

import android.Manifest
import android.os.Build

import androidx.activity.result.ActivityResult

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod

import github.leavesczy.matisse.CoilImageEngine
import github.leavesczy.matisse.Matisse
import github.leavesczy.matisse.MatisseCapture
import github.leavesczy.matisse.MediaType
import github.leavesczy.matisse.SmartCaptureStrategy

import permission.PermissionUsage

import r3.e_2

import t3.t_2

import u4.b_2

import w6.h_2
import w6.p0_2

@b_2(name = "ImagePicker")
class ImagePickerPlugin : Plugin() {

    private val pickerContract = w7.b_2()

    private val cameraContract = w7.a_2()

    companion object {
        const val TAG: String = "ImagePickerPlugin"
        private var once: Boolean = false
    }

    /**
     * Maps a permission to its configured usage text under the key "usage_" plus the permission's
     * short name; any other permission, such as READ_MEDIA_VIDEO, gets null.
     */
    internal fun getPermissionUsage(permission: String): String? {
        return when (permission) {
            Manifest.permission.CAMERA -> {
                return config.getString("usage_CAMERA")
            }
            Manifest.permission.READ_MEDIA_IMAGES -> {
                return config.getString("usage_READ_MEDIA_IMAGES")
            }
            Manifest.permission.READ_EXTERNAL_STORAGE -> {
                return config.getString("usage_READ_EXTERNAL_STORAGE")
            }
            else -> null
        }
    }

    private fun createLoader(plugin: ImagePickerPlugin): e_2 {
        return e_2.a_2(plugin.context).c(
            r3.b_2.a_2()
                .a(t_2.b_2())
                .e()
        ).b()
    }

    override fun load() {
        // The image loader is shared, so it is installed only once per process
        if (!once) {
            once = true
            r3.a_2.c { createLoader(this) }
        }
    }

    @PluginMethod
    fun takePhoto(call: PluginCall) {
        p0_2.q(activity)
            .g(Manifest.permission.CAMERA)
            .b(PermissionUsage.Factory.create(PermissionUsageCameraRef(this)))
            .k(object : h_2 {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    // Only a full grant opens the camera; a partial grant starts nothing.
                    if (allGranted) {
                        val intent = cameraContract.d(
                            context,
                            MatisseCapture(
                                SmartCaptureStrategy(
                                    authority = "${context.packageName}.fileprovider"
                                )
                            )
                        )
                        // The callback name must match the cameraCallback method below, so
                        // renaming one means renaming the other.
                        startActivityForResult(call, intent, "cameraCallback")
                    }
                }

                override fun onDenied(permissions: MutableList<String>, allGranted: Boolean) {
                    call.s("permission denied")
                }
            })
    }

    @u4.a_2
    fun cameraCallback(call: PluginCall, result: ActivityResult) {
        val imageResource = cameraContract.c(
            result.resultCode,
            result.data
        )
        // A null result, including a cancelled capture, is reported as "cancel".
        if (imageResource != null) {
            val ret = JSObject()
            ret.j("image", imageResource.e().toString())
            call.A(ret)
        } else {
            call.s("cancel")
        }
    }

    @PluginMethod
    fun pickImage(call: PluginCall) {
        // 0 gives images and video, 2 gives video only, and any other value (default 1) gives
        // images only.
        val type = call.getInt("type", 1)
        val mediaType = when (type) {
            0 -> {
                MediaType.ImageAndVideo
            }
            2 -> {
                MediaType.VideoOnly
            }
            else -> {
                MediaType.ImageOnly
            }
        }
        // Video-only never offers capture, whatever "camera" says.
        val camera = if (mediaType == MediaType.VideoOnly) {
            false
        } else {
            call.getBoolean("camera", true)
        }!!
        val limit = call.getInt("limit", 1)!!
        // The legacy storage permission is used only when both the device and the target SDK are
        // below 33; otherwise the granular media permissions are requested.
        val permissions =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && activity.applicationInfo.targetSdkVersion < Build.VERSION_CODES.TIRAMISU) {
                mutableListOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            } else {
                mutableListOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                )
            }
        // The camera permission is needed only when in-picker capture is offered.
        if (camera) {
            permissions.add(Manifest.permission.CAMERA)
        }
        p0_2.q(activity)
            .h(permissions)
            .b(PermissionUsage.Factory.create(PermissionUsageRef(this)))
            .k(object : h_2 {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (allGranted) {
                        val intent = pickerContract.d(
                            context,
                            Matisse(
                                maxSelectable = limit,
                                imageEngine = CoilImageEngine(),
                                mediaType = mediaType,
                                captureStrategy = if (camera) {
                                    SmartCaptureStrategy(
                                        authority = "${context.packageName}.fileprovider"
                                    )
                                } else {
                                    // A null strategy leaves capture out of the picker.
                                    null
                                }
                            )
                        )
                        // Must match the pickerCallback method name below.
                        startActivityForResult(call, intent, "pickerCallback")
                    }
                }

                override fun onDenied(permissions: MutableList<String>, allGranted: Boolean) {
                    call.s("permission denied")
                }
            })
    }

    @u4.a_2
    fun pickerCallback(call: PluginCall, result: ActivityResult) {
        val imageResourceList = pickerContract.c(result.resultCode, result.data)
        if (imageResourceList != null) {
            val ret = JSObject()
            val images =
                imageResourceList.map { it.e().toString() }
            // Here "image" holds an array of URIs, while cameraCallback returns a single string.
            ret.put("image", JSArray(images))
            call.A(ret)
        } else {
            call.s("cancel")
        }
    }
}
