package se.lornefen.darthvader

/**
 * Orders stations by ascending distKm. A non-Station argument throws ClassCastException.
 */
class NearbyStationsComparator<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues(
        (a as AprsIs.Station).distKm,
        (b as AprsIs.Station).distKm
    )
}
