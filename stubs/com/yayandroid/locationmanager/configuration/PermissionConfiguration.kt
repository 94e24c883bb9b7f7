// Stand-in for the location library com.yayandroid.locationmanager, which is not served: only the
// members the project calls, built on Android's own LocationManager and its GPS provider. See the README.
package com.yayandroid.locationmanager.configuration

/** The text that would explain why location is needed; the project asks for the permission itself. */
class PermissionConfiguration private constructor(val rationaleMessage: String?) {
    class Builder {
        private var rationaleMessage: String? = null

        fun rationaleMessage(text: String) = apply { rationaleMessage = text }

        fun build() = PermissionConfiguration(rationaleMessage)
    }
}
