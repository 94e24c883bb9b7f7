/*
 * Runs the location library inside a bound service that takes numbered commands through a
 * Messenger, whose handler runs on the main looper. Each fix or failure is posted as a
 * LocationEvent on a private EventBus that GeolocationPlugin subscribes to. The watchers field
 * counts start messages minus stop messages. While it is zero, the locator is cancelled after its
 * first result, so a request behaves as a single fix. A start message rebuilds the locator with
 * the watch's interval, and commands 4 and 5 put the service into and out of the foreground with a
 * notification.
 */
package com.bratetra.plugins.geolocation

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger

import androidx.core.app.NotificationCompat

import com.bratetra.plugins.navigation.NavigationPlugin
import com.yayandroid.locationmanager.LocationManager
import com.yayandroid.locationmanager.listener.LocationListener
import common.PluginUtils

import org.greenrobot.eventbus.EventBus

class LocationService : Service(), LocationListener {

    /**
     * Created in onCreate, so it exists before any onBind returns its binder.
     */
    private lateinit var messenger: Messenger
    private var locator: LocationManager? = null //定位器
    /**
     * Never goes below zero, because case 3 only decrements while the count is positive.
     */
    private var watchers = 0 //记录启动的监听数量
    private var bound = false //记录是否绑定过

    override fun onCreate() {
        super.onCreate()
        // Using mainLooper makes commands run one at a time on the main thread.
        messenger = Messenger(Handler(mainLooper) { handleMessage(it) })
        // An initial locator built from the default option lets a single-fix command work before
        // any watch starts.
        locator = LocationManager.Builder(applicationContext)
            .configuration(LocationRequestFactory.createRequest(defaultOption))
            .notify(this)
            .build()
    }

    override fun onBind(intent: Intent): IBinder {
        if (!bound) bound = true
        return messenger.binder
    }

    private fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            // 单次定位
            1 -> {
                // Starts acquisition. When watchers is zero, onLocationChanged or onLocationFailed
                // cancels the locator after the first result.
                locator!!.get()
            }

            // 开始监听
            2 -> {
                // Incremented first, so results from the new locator are no longer followed by
                // cancel.
                watchers++
                val option = msg.data?.getParcelable<WatchOption>("option") ?: defaultOption
                // For example, an option with interval 5000 replaces the locator with one
                // configured for 5000. A missing bundle or option falls back to 1000.
                restartLocationUpdates(option)
                locator!!.get()
            }

            // 停止监听
            3 -> {
                // Stopping only lowers the count. The running locator is cancelled on its next
                // result once the count is zero.
                if (watchers > 0) {
                    watchers--
                }
            }

            // 启动前台服务
            4 -> {
                startForegroundNotification()
            }

            // 停止前台服务
            5 -> {
                stopForegroundService()
            }

            else -> {
                return false
            }
        }

        return true
    }

    private fun restartLocationUpdates(option: WatchOption) {
        if (locator != null) {
            // The old locator is cancelled before being replaced, so only one instance keeps
            // reporting to this listener.
            locator!!.cancel()
        }
        locator = LocationManager.Builder(applicationContext)
            .configuration(LocationRequestFactory.createRequest(option))
            .notify(this)
            .build()
    }

    private fun stopForegroundService() {
        // API 33 and above take the flag constant, while older versions take the boolean. Both
        // remove the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            stopForeground(true)
        }
    }

    private fun startForegroundNotification() {
        val channelId = "suc_ch_ls"
        NavigationPlugin.createNotificationChannel(this, channelId)
        // Tapping the notification opens the app's launch activity.
        val launchIntent = Intent(this, PluginUtils.getLaunchActivityClass(applicationContext))
        val pendingIntent = PendingIntent.getActivity(
            this,
            1,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, channelId)
            .setOngoing(true)
            .setContentTitle("定位中")
            .setContentIntent(pendingIntent)
            .setSmallIcon(resources.getIdentifier("ic_launcher", "mipmap", packageName))
            .build()
        startForeground(6814, notification)
    }


    override fun onDestroy() {
        locator?.cancel()
        // 删除通知
        stopForegroundService()
    }

    override fun onLocationChanged(location: Location) {
        // The event is posted before the count is checked, so the plugin receives the fix even
        // when the locator is then cancelled.
        eventBus.post(LocationEvent(location, null))
        if (watchers == 0) {
            locator!!.cancel()
        }
    }

    override fun onProviderDisabled(provider: String) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
    }

    override fun onProcessTypeChanged(type: Int) {

    }

    override fun onLocationFailed(error: Int) {
        // The numeric error code becomes the err text, which makes the plugin reject every pending
        // call.
        eventBus.post(LocationEvent(null, error.toString()))
        if (watchers == 0) {
            locator!!.cancel()
        }
    }

    override fun onPermissionGranted(granted: Boolean) {

    }

    companion object {
        /**
         * A dedicated bus rather than the default one. It lives in the companion object, so the
         * plugin and the service share it within the process.
         */
        private val eventBus = EventBus.builder().build()
        fun getEventBus() = eventBus
        private val defaultOption = WatchOption(1000)
    }
}
