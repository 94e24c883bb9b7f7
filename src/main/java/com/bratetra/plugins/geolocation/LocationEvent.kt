/*
 * Carries either one location fix or an error text from the service.
 */
package com.bratetra.plugins.geolocation

import android.location.Location

data class LocationEvent(
    val location: Location?,
    val err: String?,
)
