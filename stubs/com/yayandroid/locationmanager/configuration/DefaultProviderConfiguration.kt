// Stand-in for the location library com.yayandroid.locationmanager, which is not served: only the
// members the project calls, built on Android's own LocationManager and its GPS provider. See the README.
package com.yayandroid.locationmanager.configuration

import com.yayandroid.locationmanager.constants.ProviderType

/** How often the GPS provider is asked for fixes, and how long to wait for one. */
class DefaultProviderConfiguration private constructor(
    val gpsMessage: String?,
    val requiredTimeInterval: Long,
    val gpsWaitPeriod: Long,
) {
    class Builder {
        private var gpsMessage: String? = null
        private var requiredTimeInterval = 0L
        private var gpsWaitPeriod = 20_000L

        fun gpsMessage(text: String) = apply { gpsMessage = text }

        fun requiredTimeInterval(interval: Long) = apply { requiredTimeInterval = interval }

        fun setWaitPeriod(providerType: Int, milliseconds: Long) = apply {
            if (providerType == ProviderType.GPS) gpsWaitPeriod = milliseconds
        }

        fun build() = DefaultProviderConfiguration(gpsMessage, requiredTimeInterval, gpsWaitPeriod)
    }
}
