/*
 * Builds the location-library configuration that LocationService uses for each locator it creates
 * from a WatchOption.
 */
package com.bratetra.plugins.geolocation

import com.yayandroid.locationmanager.configuration.DefaultProviderConfiguration
import com.yayandroid.locationmanager.configuration.LocationConfiguration
import com.yayandroid.locationmanager.configuration.PermissionConfiguration
import com.yayandroid.locationmanager.constants.ProviderType

abstract class LocationRequestFactory {

    companion object {
        fun createRequest(option: WatchOption): LocationConfiguration {
            return buildRequest(option)
        }

        private fun buildRequest(option: WatchOption): LocationConfiguration {
            // The permission rationale here is the library's own; the plugin has already requested
            // ACCESS_FINE_LOCATION.
            return LocationConfiguration.Builder()
                .askForPermission(PermissionConfiguration.Builder()
                    .rationaleMessage("需要定位功能实现景点导航")
                    .build())
                .keepTracking(true)
                .useDefaultProviders(DefaultProviderConfiguration
                    .Builder()
                    .gpsMessage("打开GPS")
                    // 定位间隔
                    .requiredTimeInterval(option.interval.toLong())
                    .setWaitPeriod(ProviderType.GPS, 3500L)
                    .build())
                .build()
        }
    }


}
