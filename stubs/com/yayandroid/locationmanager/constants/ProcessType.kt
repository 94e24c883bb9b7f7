// Stand-in for the location library com.yayandroid.locationmanager, which is not served: only the
// members the project calls, built on Android's own LocationManager and its GPS provider. See the README.
package com.yayandroid.locationmanager.constants

object ProcessType {
    const val GETTING_LOCATION_FROM_GPS_PROVIDER = 3
}
