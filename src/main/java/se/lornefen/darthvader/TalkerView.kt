/*
 * Immutable value holding two strings, visual and spoken, compared by content.
 */
package se.lornefen.darthvader

data class TalkerView(
    val visual: String,
    val spoken: String,
)
