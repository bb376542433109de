package se.lornefen.darthvader

/**
 * APRS settings for one account.
 */
data class AprsAccountSettings(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val symbol: String = "/>",
    val beaconSsid: String = "",
    val comment: String = "",
    val beacon: Boolean = false,
    val beaconMin: Int = 20
)
