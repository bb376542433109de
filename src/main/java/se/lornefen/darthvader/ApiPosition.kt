package se.lornefen.darthvader

/**
 * Position — en position från API:t, med DMR-ID.
 */
data class ApiPosition(
    val callsign: String,
    val lat: Double,
    val lon: Double,
    val alt: Double,
    val course: Int,
    val speed: Int,
    val ts: Long,
    val dmrId: String,
    val src: String
)
