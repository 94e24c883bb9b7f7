package scanner

import android.app.Activity
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScanMode
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScanResult
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScannerSettings
import no.nordicsemi.android.kotlin.ble.scanner.BleScanner

/**
 * Scans for Bluetooth LE devices with Nordic's scanner while the activity lives, and hands each
 * result on.
 */
class BeaconScanner(context: Context) {
    private val scanner = BleScanner(context.applicationContext)
    private var job: Job? = null

    fun startScan(activity: Activity, onResult: (BleScanResult) -> Unit) {
        stopScan()
        job = (activity as ComponentActivity).lifecycleScope.launch {
            scanner.scan(settings = BleScannerSettings(BleScanMode.SCAN_MODE_LOW_LATENCY))
                .catch { android.util.Log.e("BeaconScanner", "scan failed", it) }
                .collect { onResult(it) }
        }
    }

    fun stopScan() {
        job?.cancel()
        job = null
    }
}
