package se.lornefen.darthvader

/**
 * Orders stations by ascending distKm.
 */
class NearbyStationsComparator : Comparator<AprsIs.Station> {
    override fun compare(a: AprsIs.Station, b: AprsIs.Station): Int = compareValues(
        a.distKm,
        b.distKm
    )
}
