package se.lornefen.darthvader

/** One received DAPNET page: receive time (ms), RIC, function (0-3) and text. */
data class DapnetPage(val ts: Long, val ric: Long, val func: Int, val text: String)
