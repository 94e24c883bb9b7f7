/*
 * Carries the watch interval from the plugin to the service inside a Message bundle, stored in the
 * parcel as a single int.
 */
package com.bratetra.plugins.geolocation

import android.os.Parcel
import android.os.Parcelable

data class WatchOption(
    val interval: Int,
) : Parcelable {

    /**
     * Reads the single int written by writeToParcel; the read order must match the write order.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
    )


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(interval)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WatchOption> {
        override fun createFromParcel(parcel: Parcel): WatchOption {
            return WatchOption(parcel)
        }

        override fun newArray(size: Int): Array<WatchOption?> {
            return arrayOfNulls(size)
        }
    }
}
