/*
 * Runs one storage request at a time through SimpleStorage: creating a file, picking files, or
 * granting access to a folder. Each outcome goes to a single caller callback as a ResultCode and
 * an optional list of DocumentFile. The pending callback field is the shared state. runIfIdle
 * fills it before starting the SimpleStorage call, and completeWith invokes and clears it when a
 * registered SimpleStorage callback reports back. When SimpleStorage reports missing storage
 * permission, XXPermissions asks for it, and on a grant the picker call is made again so its
 * result arrives through the same callbacks.
 */
package com.bratetra.plugins.fileutil

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.documentfile.provider.DocumentFile
import com.anggrayudi.storage.SimpleStorage
import com.anggrayudi.storage.callback.CreateFileCallback
import com.anggrayudi.storage.callback.FilePickerCallback
import com.anggrayudi.storage.callback.StorageAccessCallback
import com.anggrayudi.storage.file.FileFullPath
import com.anggrayudi.storage.file.StorageType
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions

/** 对指定 [ComponentActivity] 进行文件选择。*/
class StoragePicker(activity: ComponentActivity, savedInstanceState: Bundle? = null) {

    /**
     * All three request methods go through this one instance. Its context is also used for the
     * permission request and the denial dialog.
     */
    private val picker = SimpleStorage(activity)
    /**
     * Non-null exactly while a request is pending. runIfIdle treats it as the busy flag, and
     * completeWith resets it to null.
     */
    private var callback: ((StoragePicker.ResultCode, List<DocumentFile>?) -> Unit)? = null

    /**
     * Registering here, at construction, attaches all three SimpleStorage callbacks before any
     * request method can start a call.
     */
    init {
        registerCallbacks(savedInstanceState)
    }

    private fun registerCallbacks(savedInstanceState: Bundle?) {
        // The field is cleared only after invoke returns, so a new pick started from inside the
        // callback still sees it set and is answered with Working.
        fun completeWith(result: StoragePicker.ResultCode, files: List<DocumentFile>?) {
            callback?.invoke(result, files)
            callback = null
        }

        // Asks for both read and write storage permission together and reduces the outcome to one
        // Boolean for the caller.
        fun requestStoragePermission(granted: (Boolean) -> Unit) {
            XXPermissions.with(picker.context)
                .permission("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
                .request(object : OnPermissionCallback {
                    override fun onGranted(
                        permissions: List<String>,
                        all: Boolean,
                    ) {
                        // all is true only when both permissions were granted, so a partial grant
                        // passes false and the request ends with PermissionDenied.
                        granted(all)
                    }

                    override fun onDenied(
                        permissions: List<String>,
                        never: Boolean,
                    ) {
                        // For a permanent denial the settings dialog is shown, but the request
                        // still ends as PermissionDenied right away rather than after the user
                        // returns from settings.
                        if (never) showStorageDeniedDialog(picker.context)
                        granted(false)
                    }
                })
        }

        // 所有回调对某个调用都只应被执行<=1次，但是否会执行0次（中途被中断），不无原则地保证。
        picker.filePickerCallback = object : FilePickerCallback {
            override fun onCanceledByUser(requestCode: Int) = completeWith(ResultCode.Cancel, null)

            override fun onActivityHandlerNotFound(
                requestCode: Int,
                intent: Intent,
            ) = completeWith(ResultCode.SAFNotFound, null)

            // The request stays pending here. Its final result comes through these same callbacks
            // after picker.openFilePicker() runs.
            override fun onStoragePermissionDenied(
                requestCode: Int,
                files: List<DocumentFile>?,
            ) = requestStoragePermission { if (it) picker.openFilePicker() else completeWith(ResultCode.PermissionDenied, null) }


            // The selected files are passed through unchanged as the Success list.
            override fun onFileSelected(
                requestCode: Int,
                files: List<DocumentFile>,
            ) = completeWith(ResultCode.Success, files)

        }

        picker.storageAccessCallback = object : StorageAccessCallback {
            override fun onCanceledByUser(requestCode: Int) = completeWith(ResultCode.Cancel, null)

            override fun onActivityHandlerNotFound(
                requestCode: Int,
                intent: Intent,
            ) = completeWith(ResultCode.SAFNotFound, null)

            // The granted root is wrapped in a one-element list so every Success result has the
            // same list type.
            override fun onRootPathPermissionGranted(
                requestCode: Int,
                root: DocumentFile,
            ) = completeWith(ResultCode.Success, listOf(root))

            override fun onRootPathNotSelected(
                requestCode: Int,
                rootPath: String,
                uri: Uri,
                selectedStorageType: StorageType,
                expectedStorageType: StorageType,
            ) = completeWith(ResultCode.RootPathNotSelected, null)

            override fun onExpectedStorageNotSelected(
                requestCode: Int,
                selectedFolder: DocumentFile,
                selectedStorageType: StorageType,
                expectedBasePath: String,
                expectedStorageType: StorageType,
            ) = completeWith(ResultCode.ExpectedStorageNotSelected, null)

            // As in the file picker's onStoragePermissionDenied above, the request stays pending
            // until the call made after permission is granted reports back.
            override fun onStoragePermissionDenied(requestCode: Int) = requestStoragePermission { if (it) picker.requestStorageAccess() else completeWith(ResultCode.PermissionDenied, null) }
        }

        // This callback has no permission-denied handler, so file creation ends only through
        // cancel, missing handler, or a created file.
        picker.createFileCallback = object : CreateFileCallback {
            override fun onCanceledByUser(requestCode: Int) = completeWith(ResultCode.Cancel, null)

            override fun onActivityHandlerNotFound(
                requestCode: Int,
                intent: Intent,
            ) = completeWith(ResultCode.SAFNotFound, null)

            override fun onFileCreated(
                requestCode: Int,
                file: DocumentFile,
            ) = completeWith(ResultCode.Success, listOf(file))

        }
    }

    /**
     * Request a file.
     * @param callback: callback to be executed when request has completed.
     */
    fun pickFile(
        mimeType: String,
        initialFileName: String?,
        parentInstance: FileFullPath?,
        callback: (StoragePicker.ResultCode, List<DocumentFile>?) -> Unit,
    ) = runIfIdle(callback) {
        // None of the registered callbacks reads requestCode, so this code matters only to
        // SimpleStorage itself.
        picker.createFile(mimeType, initialFileName, parentInstance, picker.requestCodeCreateFile)
    }

    /**
     * Request files.
     * @param callback: callback to be executed when request has completed.
     */
    fun pickFiles(
        forRead: Boolean,
        parentInstance: FileFullPath?,
        filterMimeTypes: Array<String>,
        callback: (StoragePicker.ResultCode, List<DocumentFile>?) -> Unit,
    ) = runIfIdle(callback) {
        // toSet drops duplicate MIME types and keeps first-seen order, so ["image/png",
        // "image/png", "text/plain"] is passed as "image/png", "text/plain".
        picker.openFilePicker(picker.requestCodeFilePicker, forRead, parentInstance, *filterMimeTypes.toSet().toTypedArray())
    }

    /**
     * Request a folder.
     * @param callback Invoked with the result when the request has completed.
     */
    fun pickFolder(
        parentInstance: FileFullPath? = null,
        expectedStorageType: StorageType = StorageType.UNKNOWN,
        expectedBasePath: String = "",
        callback: (StoragePicker.ResultCode, List<DocumentFile>?) -> Unit,
    ) = runIfIdle(callback) {
        // The parent path, expected storage type and base path are passed through to SimpleStorage
        // unchanged. A mismatch comes back as RootPathNotSelected or ExpectedStorageNotSelected.
        picker.requestStorageAccess(picker.requestCodeStorageAccess, parentInstance, expectedStorageType, expectedBasePath)
    }

    /**
     * The field is set before then() runs, so whichever callback reaches completeWith finds the
     * caller to notify. When busy, only the new caller hears Working, and the pending request
     * keeps its callback.
     */
    private fun runIfIdle(callback: (StoragePicker.ResultCode, List<DocumentFile>?) -> Unit, then: () -> Unit) {
        if (this.callback == null) {
            this.callback = callback
            then()
        } else callback(ResultCode.Working, null)
    }

    /**
     * Every code other than Success is delivered with a null list.
     */
    enum class ResultCode {
        Success,

        /** The request was cancelled. */
        Cancel,

        /** Storage permission was not granted. */
        PermissionDenied,

        /** No activity was found to handle the SAF intent. */
        SAFNotFound,

        /** The selected folder is not the expected root path. */
        RootPathNotSelected,

        /** The selected folder is not on the expected storage or base path. */
        ExpectedStorageNotSelected,

        /** Another request is pending. */
        Working,
    }

    companion object {
        /**
         * Offers to open this app's settings page. Cancel leaves everything as it is, and OK
         * starts the settings activity.
         */
        fun showStorageDeniedDialog(context: Context) {
            AlertDialog.Builder(context)
                .setMessage("存储权限已禁用，是否在设置中启用?")
                .setNegativeButton(android.R.string.cancel, ::doNothing)
                .setPositiveButton(android.R.string.ok) { dialog, which -> openAppSettings(context, dialog, which) }
                .show()
        }

        /**
         * Matches the click-listener signature so it can be passed as a function reference for the
         * cancel button.
         */
        private fun doNothing(dialog: DialogInterface, which: Int) = Unit
        /**
         * FLAG_ACTIVITY_NEW_TASK is set because the given context need not be an Activity, and
         * Android requires that flag for starting an activity from a non-Activity context.
         */
        private fun openAppSettings(context: Context, dialog: DialogInterface, which: Int) = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}")
        )
            .addCategory(Intent.CATEGORY_DEFAULT)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .also(context::startActivity)
    }
}
