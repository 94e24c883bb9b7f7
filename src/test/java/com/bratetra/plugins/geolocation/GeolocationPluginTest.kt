package com.bratetra.plugins.geolocation

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.bratetra.mobile.PageBridge
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GeolocationPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val gps = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    init {
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    private val activity = PageBridge.start().get()
    private val page = PageBridge.of(activity)
    private val service = PageBridge.locationService

    private fun fix(latitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        longitude = 116.4
        accuracy = 5f
        time = 1_700_000_000_000
        elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    }

    private fun listening() = gps.takeIf { shadowOf(it).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }

    @Test
    fun givesTheNextFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val id = page.post("Geolocation", "getCurrentPosition")
        PageBridge.until { listening() }
        shadowOf(gps).simulateLocation(fix(39.9))
        val position = page.next(id).data
        assertEquals(39.9, position.getJSONObject("coords").getDouble("latitude"), 0.0)
        assertEquals(1_700_000_000_000, position.getLong("timestamp"))
        assertNull(listening())
    }

    @Test
    fun rejectsWhenNoFixComes() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val id = page.post("Geolocation", "getCurrentPosition")
        PageBridge.until { listening() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val answer = page.next(id)
        assertEquals("获取定位失败", answer.message)
        assertEquals("1", answer.code)
    }

    @Test
    fun watchesUntilTheLastWatchIsCleared() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val watch = page.post("Geolocation", "watchPosition", JSONObject().put("interval", 500))
        // Fixes come until the plugin thread has kept the watch.
        PageBridge.until { shadowOf(gps).simulateLocation(fix(1.0)); page.answered(watch) }
        while (page.answered(watch) != null) continue
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(gps).simulateLocation(fix(2.0))
        assertEquals(2.0, page.next(watch).data.getJSONObject("coords").getDouble("latitude"), 0.0)

        assertEquals("id is required", page.call("Geolocation", "clearWatch").message)
        assertTrue(page.call("Geolocation", "clearWatch", JSONObject().put("id", watch)).success)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(gps).simulateLocation(fix(3.0))
        PageBridge.idle()
        assertNull(listening())
        assertNull(page.answered(watch))

        // Updates stop with the service.
        page.post("Geolocation", "watchPosition")
        PageBridge.until { listening() }
        service.onDestroy()
        assertNull(listening())
    }

    @Test
    fun showsTheUsageBeforeAskingAndRejectsWhenDenied() {
        val id = page.post("Geolocation", "getCurrentPosition")
        val dialog = PageBridge.until { ShadowDialog.getLatestDialog() as AlertDialog? }
        assertEquals("需要定位权限以便为您提供景点导航", dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text)
        assertNull(shadowOf(activity).lastRequestedPermission)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), PageBridge.deny(activity))
        assertEquals("permission denied", page.next(id).message)
    }

    @Test
    fun showsTheOngoingNotificationWhileForeground() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(page.call("Geolocation", "startForeground").success)
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        PageBridge.until { shadowOf(service).lastForegroundNotification }
        assertEquals(6814, shadowOf(service).lastForegroundNotificationId)
        assertEquals("suc_ch_ls", shadowOf(service).lastForegroundNotification.channelId)
        assertTrue(page.call("Geolocation", "stopForeground").success)
        PageBridge.until { shadowOf(service).isForegroundStopped.takeIf { it } }
        assertTrue(shadowOf(service).notificationShouldRemoved)
    }

    @Test
    fun asksToIgnoreBatteryOptimizations() {
        assertFalse(page.call("Geolocation", "isIgnoringBatteryOptimizations").data.getBoolean("isIgnoring"))
        assertTrue(page.call("Geolocation", "requestIgnoreBatteryOptimizations").success)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        assertEquals("package:com.bratetra.mobile", intent.dataString)
    }
}
