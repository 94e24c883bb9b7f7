/*
 * An exception that keeps a response's headers and body text in data.
 */
package com.bratetra.plugins.fileutil

class HttpResultException(val data:Pair<Map<String, String>, String?>, message: String? = null, cause: Throwable? = null) :
    Exception(message, cause) {
}
