// Stand-in for the location library com.yayandroid.locationmanager, which is not served: only the
// members the project calls, built on Android's own LocationManager and its GPS provider. See the README.
package com.yayandroid.locationmanager.configuration

class LocationConfiguration private constructor(
    val permissionConfiguration: PermissionConfiguration?,
    val keepTracking: Boolean,
    val defaultProviderConfiguration: DefaultProviderConfiguration,
) {
    class Builder {
        private var permissionConfiguration: PermissionConfiguration? = null
        private var keepTracking = false
        private var defaultProviderConfiguration = DefaultProviderConfiguration.Builder().build()

        fun askForPermission(configuration: PermissionConfiguration) = apply { permissionConfiguration = configuration }

        fun keepTracking(keepTracking: Boolean) = apply { this.keepTracking = keepTracking }

        fun useDefaultProviders(configuration: DefaultProviderConfiguration) =
            apply { defaultProviderConfiguration = configuration }

        fun build() = LocationConfiguration(permissionConfiguration, keepTracking, defaultProviderConfiguration)
    }
}
