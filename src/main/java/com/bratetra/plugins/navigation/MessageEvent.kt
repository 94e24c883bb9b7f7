/*
 * Event carrying a type string and a relation id between the service and plugin.
 */
package com.bratetra.plugins.navigation

data class MessageEvent(val type: String, val relationId: String)
