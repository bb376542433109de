/*
 * Immutable pair of two strings, latest and url, compared by value.
 */
package se.lornefen.darthvader

data class UpdateInfo(val latest: String, val url: String)
