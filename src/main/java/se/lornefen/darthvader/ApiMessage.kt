package se.lornefen.darthvader

/**
 * Message — ett meddelande från API:t.
 */
data class ApiMessage(
    val ts: Long,
    val src: String,
    val dest: String,
    val text: String,
    val msgId: String,
    val dir: String,
    val clientMsgId: String,
    val ackStatus: String,
    val ackTs: Long
)
