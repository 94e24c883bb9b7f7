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
