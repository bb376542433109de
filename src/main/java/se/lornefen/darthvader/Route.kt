package se.lornefen.darthvader

/** A labelled route of a given type. */
data class Route(val label: String, val type: Int)
