package se.lornefen.darthvader

/** One APRS message conversation line. */
data class AprsMessage(
    val ts: Long,
    val from: String,
    val to: String,
    val body: String,
    val outgoing: Boolean,
    val msgId: String,
    val status: String,
    val read: Boolean = false  // user has seen this message
)
