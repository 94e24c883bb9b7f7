package com.bratetra.plugins.geolocation

import android.location.Location
import com.getcapacitor.JSObject

object LocationUtils {
    /**
     * A fix as the page reads it: `{timestamp, coords: {latitude, longitude, accuracy, altitude,
     * altitudeAccuracy, speed, heading}}`; what the fix lacks is null.
     */
    fun toJSObject(location: Location): JSObject {
        val coords = JSObject()
            .put("latitude", location.latitude)
            .put("longitude", location.longitude)
            .put("accuracy", location.accuracy.toDouble())
            .put("altitude", if (location.hasAltitude()) location.altitude else null)
            .put("altitudeAccuracy", if (location.hasVerticalAccuracy()) location.verticalAccuracyMeters.toDouble() else null)
            .put("speed", if (location.hasSpeed()) location.speed.toDouble() else null)
            .put("heading", if (location.hasBearing()) location.bearing.toDouble() else null)
        return JSObject().put("timestamp", location.time).put("coords", coords)
    }
}
