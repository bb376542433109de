package se.lornefen.darthvader

/**
 * One row of the persistent last-heard store.
 */
data class LhEntry(
    val src: Int,               // subscriber id (0 for call-only rows)
    val dst: String,
    val slot: String,
    val mode: String,
    val server: String,
    val ts: Long,               // epoch ms (absolute, not age)
    val durSec: Int = 0,
    val lossPct: Int = 0,
    val rssi: Int = 0,
    val call: String = ""       // call sign, "" when unknown
)
