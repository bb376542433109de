package se.lornefen.darthvader

/** Parsed APRS packet (position or message). */
data class AprsPacket(
    val src: String = "",
    val dst: String = "",
    val type: String = "unknown",
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val symbolTable: Char = '/',
    val symbolCode: Char = '>',
    val comment: String = "",
    // Message fields
    val msgDest: String = "",
    val msgBody: String = "",
    val msgId: String = "",
    val isAck: Boolean = false,
)
