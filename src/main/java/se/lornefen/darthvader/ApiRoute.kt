package se.lornefen.darthvader

/**
 * Route — nod, SSID och DMR-ID från API:t.
 */
data class ApiRoute(
    val node: String,
    val ssid: String,
    val dmrid: String
)
