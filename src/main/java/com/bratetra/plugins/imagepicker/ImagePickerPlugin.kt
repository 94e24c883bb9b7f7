/*
 * Exposes two Capacitor methods that return media URIs to JavaScript: takePhoto opens a camera
 * capture screen and pickImage opens a gallery picker, each only after XXPermissions reports every
 * requested permission granted. Each builds an intent from its Matisse contract field and launches
 * it with startActivityForResult. The string it passes names the @ActivityCallback method that
 * receives the result, where the same contract parses it. Prompt texts come from
 * getPermissionUsage.
 */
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
import github.leavesczy.matisse.MatisseCaptureContract
import github.leavesczy.matisse.MatisseContract
import github.leavesczy.matisse.MediaType
import github.leavesczy.matisse.SmartCaptureStrategy

import com.bratetra.plugins.navigation.NavigationPlugin

import coil.Coil
import coil.ComponentRegistry
import coil.ImageLoader

import coil.decode.VideoFrameDecoder

import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions

@CapacitorPlugin(name = "ImagePicker")
class ImagePickerPlugin : Plugin() {

    private val pickerContract = MatisseContract()

    private val cameraContract = MatisseCaptureContract()

    companion object {
        const val TAG: String = "ImagePickerPlugin"
        // Lives in the companion, so it is shared by every plugin instance and keeps load from
        // installing the Coil loader twice in one process.
        private var once: Boolean = false
    }

    /**
     * Reads the text configured under "usage_" plus the permission's short name, e.g. CAMERA reads
     * usage_CAMERA; any other permission, including READ_MEDIA_VIDEO, gives null.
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

    /**
     * The VideoFrameDecoder lets Coil decode still frames from video files as well as images.
     */
    private fun createLoader(plugin: ImagePickerPlugin): ImageLoader {
        return ImageLoader.Builder(plugin.context).components(
            ComponentRegistry.Builder()
                .add(VideoFrameDecoder.Factory())
                .build()
        ).build()
    }

    override fun load() {
        // The image loader is shared, so it is installed only once per process
        if (!once) {
            once = true
            // Coil receives a factory here, so the loader is built on first use, with the context
            // of the instance that ran this first.
            Coil.setImageLoader { createLoader(this) }
        }
    }

    @PluginMethod
    fun takePhoto(call: PluginCall) {
        // The interceptor gets PermissionUsageCameraRef, which routes each permission name back to
        // getPermissionUsage.
        XXPermissions.with(activity)
            .permission(Manifest.permission.CAMERA)
            .interceptor(NavigationPlugin.createPermissionLauncher(PermissionUsageCameraRef(this)))
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (allGranted) {
                        // The authority is the package name plus ".fileprovider", which must match
                        // a FileProvider declared for the app.
                        val intent = cameraContract.createIntent(
                            context,
                            MatisseCapture(
                                SmartCaptureStrategy(
                                    authority = "${context.packageName}.fileprovider"
                                )
                            )
                        )
                        startActivityForResult(call, intent, "cameraCallback")
                    }
                }

                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    call.reject("permission denied")
                }
            })
    }

    @ActivityCallback
    fun cameraCallback(call: PluginCall, result: ActivityResult) {
        // A null result is reported as "cancel"; otherwise the single URI is resolved as a string
        // under image.
        val imageResource = cameraContract.parseResult(
            result.resultCode,
            result.data
        )
        if (imageResource != null) {
            val ret = JSObject()
            ret.put("image", imageResource.uri.toString())
            call.resolve(ret)
        } else {
            call.reject("cancel")
        }
    }

    @PluginMethod
    fun pickImage(call: PluginCall) {
        // 0 gives images and videos, 2 videos only, and 1, a missing value or any other number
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
        // Video-only picking always turns capture off; otherwise camera defaults to true, and
        // limit below defaults to 1 selectable item.
        val camera = if (mediaType == MediaType.VideoOnly) {
            false
        } else {
            call.getBoolean("camera", true)
        }!!
        val limit = call.getInt("limit", 1)!!
        // The legacy storage permission is used only when both the device and the app's target SDK
        // are below Android 13; e.g. an Android 14 device with targetSdk 32 takes the else branch.
        // Both media permissions are requested even for ImageOnly.
        val permissions =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && activity.applicationInfo.targetSdkVersion < Build.VERSION_CODES.TIRAMISU) {
                mutableListOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            } else {
                mutableListOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                )
            }
        // CAMERA is added only when capture is offered, so a video-only or camera:false request
        // never prompts for it.
        if (camera) {
            permissions.add(Manifest.permission.CAMERA)
        }
        XXPermissions.with(activity)
            .permission(permissions)
            .interceptor(NavigationPlugin.createPermissionLauncher(PermissionUsageRef(this)))
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (allGranted) {
                        val intent = pickerContract.createIntent(
                            context,
                            Matisse(
                                maxSelectable = limit,
                                imageEngine = CoilImageEngine(),
                                mediaType = mediaType,
                                captureStrategy = if (camera) {
                                    // A null strategy in the else branch leaves the picker with no
                                    // capture option.
                                    SmartCaptureStrategy(
                                        authority = "${context.packageName}.fileprovider"
                                    )
                                } else {
                                    null
                                }
                            )
                        )
                        startActivityForResult(call, intent, "pickerCallback")
                    }
                }

                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    call.reject("permission denied")
                }
            })
    }

    @ActivityCallback
    fun pickerCallback(call: PluginCall, result: ActivityResult) {
        // The selection is returned under the same image key as takePhoto, but as an array of URI
        // strings; a null list is reported as "cancel".
        val imageResourceList = pickerContract.parseResult(result.resultCode, result.data)
        if (imageResourceList != null) {
            val ret = JSObject()
            val images =
                imageResourceList.map { it.uri.toString() }
            ret.put("image", JSArray(images))
            call.resolve(ret)
        } else {
            call.reject("cancel")
        }
    }
}
