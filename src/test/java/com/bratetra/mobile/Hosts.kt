package com.bratetra.mobile

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import com.iflytek.cloud.SpeechSynthesizer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the tests play of the device and of the process's earlier life. */
object Hosts {
    private val app get() = RuntimeEnvironment.getApplication()

    val bluetooth get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter!!

    /** The speech SDK as a new process has it: no synthesizer until XfyunTalk creates one. */
    fun forgetSynthesizer() {
        SpeechSynthesizer::class.java.getDeclaredField("synthesizer").apply { isAccessible = true }.set(null, null)
    }

    /** A beacon's advertisement with service data under the 16-bit UUID [service]. */
    fun beacon(address: String, service: Int, rssi: Int): ScanResult {
        val advertisement = byteArrayOf(5, 0x16, (service and 0xff).toByte(), (service shr 8).toByte(), 1, 2)
        val device: BluetoothDevice = bluetooth.getRemoteDevice(address)
        return ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi, 0)
    }

    /** Delivers a scan result to every scan that is running, as the Bluetooth stack would. */
    fun deliver(result: ScanResult) {
        shadowOf(bluetooth.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(1, result) }
    }

    /** Waits until a scan runs. */
    fun scanning() = PageBridge.until { shadowOf(bluetooth.bluetoothLeScanner).scanCallbacks.takeIf { it.isNotEmpty() } }
}

/**
 * The documents provider behind the system's picker: it serves files of this machine as
 * `content://test.documents/document/<path>`.
 */
class Documents : android.content.ContentProvider() {
    override fun onCreate() = true

    private fun file(uri: android.net.Uri) = java.io.File(uri.lastPathSegment!!)

    override fun query(uri: android.net.Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): android.database.Cursor {
        val columns = projection ?: arrayOf(android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME)
        return android.database.MatrixCursor(columns).apply {
            addRow(columns.map {
                when (it) {
                    android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE -> "text/plain"
                    android.provider.DocumentsContract.Document.COLUMN_FLAGS -> android.provider.DocumentsContract.Document.FLAG_SUPPORTS_WRITE
                    android.provider.DocumentsContract.Document.COLUMN_SIZE -> file(uri).length()
                    else -> file(uri).name
                }
            })
        }
    }

    override fun openFile(uri: android.net.Uri, mode: String) =
        android.os.ParcelFileDescriptor.open(file(uri), android.os.ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: android.net.Uri) = "text/plain"
    override fun insert(uri: android.net.Uri, values: android.content.ContentValues?) = null
    override fun delete(uri: android.net.Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: android.net.Uri, values: android.content.ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        fun install() = org.robolectric.Robolectric.setupContentProvider(Documents::class.java, "test.documents")

        fun uri(file: java.io.File): android.net.Uri =
            android.net.Uri.Builder().scheme("content").authority("test.documents").appendPath("document").appendPath(file.path).build()
    }
}
