// Stand-in for the location library com.yayandroid.locationmanager, which is not served: only the
// members the project calls, built on Android's own LocationManager and its GPS provider. See the README.
package com.yayandroid.locationmanager

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.yayandroid.locationmanager.configuration.LocationConfiguration
import com.yayandroid.locationmanager.constants.FailType
import com.yayandroid.locationmanager.constants.ProcessType
import com.yayandroid.locationmanager.listener.LocationListener

/**
 * Asks the GPS provider for fixes at the required interval and hands each to the listener; without
 * keepTracking it stops after the first. When no fix comes within the wait period it reports
 * [FailType.TIMEOUT].
 */
class LocationManager private constructor(
    context: Context,
    private val configuration: LocationConfiguration,
    private val listener: LocationListener,
) {
    private val system = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
    private val handler = Handler(Looper.getMainLooper())
    private val timeout = Runnable {
        listener.onLocationFailed(FailType.TIMEOUT)
        if (!configuration.keepTracking) cancel()
    }
    private val updates = object : android.location.LocationListener {
        override fun onLocationChanged(location: Location) {
            handler.removeCallbacks(timeout)
            if (!configuration.keepTracking) cancel()
            listener.onLocationChanged(location)
        }

        override fun onProviderEnabled(provider: String) = listener.onProviderEnabled(provider)

        override fun onProviderDisabled(provider: String) = listener.onProviderDisabled(provider)

        @Deprecated("Deprecated in Android")
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) =
            listener.onStatusChanged(provider, status, extras)
    }

    fun get() {
        val providers = configuration.defaultProviderConfiguration
        listener.onProcessTypeChanged(ProcessType.GETTING_LOCATION_FROM_GPS_PROVIDER)
        try {
            system.requestLocationUpdates(
                android.location.LocationManager.GPS_PROVIDER, providers.requiredTimeInterval, 0f, updates, Looper.getMainLooper()
            )
        } catch (e: SecurityException) {
            listener.onLocationFailed(FailType.PERMISSION_DENIED)
            return
        }
        handler.removeCallbacks(timeout)
        handler.postDelayed(timeout, providers.gpsWaitPeriod)
    }

    fun cancel() {
        handler.removeCallbacks(timeout)
        system.removeUpdates(updates)
    }

    class Builder(private val context: Context) {
        private var configuration: LocationConfiguration? = null
        private var listener: LocationListener? = null

        fun configuration(configuration: LocationConfiguration) = apply { this.configuration = configuration }

        fun notify(listener: LocationListener) = apply { this.listener = listener }

        fun build() = LocationManager(context, configuration!!, listener!!)
    }
}
