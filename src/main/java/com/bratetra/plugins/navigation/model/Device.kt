/*
 * Holds one entry of Point.bluetoothDeviceList; every field is nullable and defaults to null.
 */
package com.bratetra.plugins.navigation.model

data class Device(
    val relationId: String? = null,
    val relationType: Int? = null,
    val bluetoothDevice: String? = null,
    val deviceSignal: Int? = null
)
