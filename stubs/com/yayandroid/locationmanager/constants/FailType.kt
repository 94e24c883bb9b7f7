// Stand-in for the location library com.yayandroid.locationmanager, which is not served: only the
// members the project calls, built on Android's own LocationManager and its GPS provider. See the README.
package com.yayandroid.locationmanager.constants

/** Why no fix came. */
object FailType {
    /** No provider gave a fix within the wait period. */
    const val TIMEOUT = 1

    /** Location permission is not granted. */
    const val PERMISSION_DENIED = 2
}
