/*
 * Drives the Beacon plugin's startScan and stopScan through the page bridge and checks three
 * cases. In the first, Bluetooth is off until the enable request is answered and scan results are
 * then fed in. In the second, the user declines to turn Bluetooth on. In the third, the
 * permissions are denied. Scan results are fed to the running scans through Hosts.
 */
package com.bratetra.plugins.beacon

import android.Manifest
import android.app.Activity
import com.bratetra.mobile.Hosts
import com.bratetra.mobile.PageBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BeaconPluginTest {
    /**
     * JUnit creates a new instance for each test, so each test starts its own activity and page
     * bridge.
     */
    private val activity = PageBridge.start().get()
    private val page = PageBridge.of(activity)
    /**
     * The first two tests grant these permissions up front; rejectsWithoutPermission leaves them
     * ungranted so the plugin has to ask.
     */
    private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT)

    @Test
    fun reportsBeaconsOnceBluetoothIsOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        // With Bluetooth off, startScan must ask the user to turn it on through an activity for a
        // result.
        shadowOf(Hosts.bluetooth).setEnabled(false)
        val ranging = page.listen("Beacon", "Ranging")
        val id = page.post("Beacon", "startScan")
        // peek leaves the request in place; its intent is needed to deliver the result.
        val request = PageBridge.until { shadowOf(activity).peekNextStartedActivityForResult() }
        // The adapter is enabled before the result arrives, so the plugin finds Bluetooth on when
        // it checks.
        shadowOf(Hosts.bluetooth).setEnabled(true)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertTrue(page.next(id).success)

        // Results delivered before a scan callback is registered would reach no one, so the test
        // waits for one.
        Hosts.scanning()
        Hosts.deliver(Hosts.beacon("AA:BB:CC:DD:EE:03", 0x180F, -40))
        Hosts.deliver(Hosts.beacon("AA:BB:CC:DD:EE:04", 0x1803, -55))
        // Of the two results, only the beacon at ...:04 with service 0x1803 must produce a Ranging
        // event; the one with 0x180F must not.
        val event = page.next(ranging).data
        assertEquals("AA:BB:CC:DD:EE:04", event.getString("address"))
        assertEquals(-55, event.getInt("rssi"))
        // No second event may be waiting, which confirms the 0x180F result was dropped.
        assertNull(page.answered(ranging))

        assertTrue(page.call("Beacon", "stopScan").success)
        // stopScan must unregister the scan callback; the test waits until none is left.
        PageBridge.until { shadowOf(Hosts.bluetooth.bluetoothLeScanner).scanCallbacks.takeIf { it.isEmpty() } }
    }

    @Test
    fun rejectsWhenBluetoothStaysOff() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        shadowOf(Hosts.bluetooth).setEnabled(false)
        val id = page.post("Beacon", "startScan")
        val request = PageBridge.until { shadowOf(activity).peekNextStartedActivityForResult() }
        // Cancelling the enable request ends startScan with a rejection.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals("bluetooth closed", page.next(id).message)
    }

    @Test
    fun rejectsWithoutPermission() {
        val id = page.post("Beacon", "startScan")
        // Nothing was granted, so the plugin requests permissions and this denies them.
        PageBridge.deny(activity)
        assertEquals("permission denied", page.next(id).message)
    }
}
