package se.lornefen.darthvader

/** One DMR Private SMS message as tracked by the operator-commands page. */
data class SmsMsg(
    val ts: Long,              // timestamp
    val src: Int,              // sender radio id
    val dst: Int,              // destination radio id
    val pc: Boolean,
    val kind: String,
    val text: String,
)
