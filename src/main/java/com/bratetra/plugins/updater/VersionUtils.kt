/*
 * Returns true only when the first differing dot-separated number of version exceeds current's, so
 * "1.10" vs "1.9" is true. Only the shorter length is compared, so "1.2.1" vs "1.2" is false, and
 * non-numeric parts print the error and give false.
 */
package com.bratetra.plugins.updater

fun isVersionNewer(version: String, current: String): Boolean {
    return compareVersionParts(version, current)
}

private fun compareVersionParts(version: String, current: String): Boolean {
    try {
        val targetParts = version.split('.').map { it.toInt() }
        val currentParts = current.split('.').map { it.toInt() }

        val maxLength = minOf(targetParts.size, currentParts.size)

        for (i in 0 until maxLength) {
            if (targetParts[i] > currentParts[i]) {
                return true
            }
            if (targetParts[i] < currentParts[i]) {
                return false
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return false
}
