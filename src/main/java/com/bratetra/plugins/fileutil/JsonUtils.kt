/*
 * Converts Capacitor JSON values into the string maps and pair lists the HTTP helpers take. A
 * JSObject becomes a key-to-string map, and a JSArray of two-element arrays becomes a list of
 * pairs in array order.
 */
package com.bratetra.plugins.fileutil

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject

fun JSObject.toMap(): Map<String, String> {
    return jsonObjectToMap(this)
}
fun JSArray.toList(): List<Pair<String,String>> {
    return jsonArrayToList(this)
}
private fun jsonObjectToMap(jsonObject: JSObject): Map<String, String> {
    val map = mutableMapOf<String, String>()
    val keys = jsonObject.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // A null from getString throws here, so every value must be readable as a string.
        map[key] = jsonObject.getString(key)!!
    }
    return map
}
private fun jsonArrayToList(jsonArray: JSArray): List<Pair<String,String>> {
    val resultList = mutableListOf<Pair<String, String>>()
    for (i in 0 until jsonArray.length()) {
        // Only entries 0 and 1 of each inner array are read, so ["avatar","a.png"] becomes
        // ("avatar","a.png") and any extra entries are ignored.
        val pair = jsonArray.getJSONArray(i)
        val first = pair.getString(0)
        val second = pair.getString(1)
        resultList.add(Pair(first, second))
    }
    return resultList
}
