package se.lornefen.darthvader

import android.content.Context
import java.io.File

/** Catalog of DMR network servers parsed from DMR_Hosts.txt. Lines are
 *  whitespace-separated: `Name Id Host <unused> Port`. We expose only
 *  reflector name + address + id, grouped by network. */
object DmrHosts {

    data class Master(val country: String, val id: String, val hostPort: String) {
        /** "country · id", or just the name when no id. */
        val label: String get() = if (id.isBlank()) country else "$country · $id"
    }

    /**
     * Written once under the lock; the volatile read lets later callers skip the lock once the
     * catalog is built.
     */
    @Volatile private var loaded = false
    private val byNet = LinkedHashMap<String, MutableList<Master>>()

    // Fixed display order; anything not listed follows in file order.
    private val ORDER = listOf(
        "Brandmeister", "TGIF", "IPSC2 / DMR+", "FreeDMR",
        "HBLink", "ADN Systems", "FreeStar / SystemX",
    )

    fun ensureLoaded(ctx: Context) {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            // loaded is set even when reading throws, so a failed read is not retried and keeps
            // whatever entries were added before the failure.
            runCatching {
                // Prefer the on-device copy; fall back to the bundled asset.
                val internal = File(ctx.filesDir, "DMR_Hosts.txt")
                // An empty on-device file counts as missing and falls back to the bundled asset.
                val reader = if (internal.exists() && internal.length() > 0)
                    internal.bufferedReader()
                else ctx.assets.open("DMR_Hosts.txt").bufferedReader()
                reader.useLines { lines ->
                for (raw in lines) {
                    val l = raw.trim()
                    if (l.isEmpty() || l.startsWith('#')) continue
                    val a = l.split(Regex("\\s+"))
                    // Needs at least Name, Id, Host, a fourth field and Port; the fourth field is
                    // never read.
                    if (a.size < 5) continue
                    // Lines whose name matches no known prefix are dropped.
                    val (net, country) = bucketFor(a[0]) ?: continue
                    val h = a[2]; val port = a[4]
                    if (h.isEmpty()) continue
                    // An id of "0000" means the entry has no id.
                    val id = if (a[1] == "0000") "" else a[1]
                    byNet.getOrPut(net) { ArrayList() }.add(Master(country, id, "$h:$port"))
                }
                } // useLines
                for (list in byNet.values) {
                    // Sorts by country, then numerically by id. An empty or non-numeric id sorts
                    // as 0, so "Sweden" comes before "Sweden · 2401", which comes before "Sweden ·
                    // 2402".
                    list.sortWith(compareBy({ it.country }, { it.id.toIntOrNull() ?: 0 }))
                }
            }
            loaded = true
        }
    }

    /** Networks in display order. */
    fun networks(ctx: Context): List<String> {
        ensureLoaded(ctx)
        // Only networks that actually have entries are listed.
        val known = ORDER.filter { byNet.containsKey(it) }
        val extra = byNet.keys.filterNot { it in ORDER }
        return known + extra
    }

    fun masters(ctx: Context, network: String): List<Master> {
        ensureLoaded(ctx)
        // An unknown network yields an empty list, not null.
        return byNet[network] ?: emptyList()
    }

    private fun prettify(s: String): String = s.replace('_', ' ')

    // Map "NAME_Country..." to (network, country). null = omit.
    private fun bucketFor(name: String): Pair<String, String>? {
        when {
            name.startsWith("BM_") -> {
                var r = name.substring(3)
                // Drops the segment after "BM_" when one follows, e.g. "BM_2401_Sweden" becomes
                // "Sweden".
                val i = r.indexOf('_'); if (i > 0) r = r.substring(i + 1)
                return "Brandmeister" to prettify(r)
            }
            // The name keeps its "TGIF" prefix.
            name.startsWith("TGIF") -> return "TGIF" to prettify(name)
            name.startsWith("HB_") -> return "HBLink" to prettify(name.substring(3))
            // 11 is the length of "DMR+_IPSC2-".
            name.startsWith("DMR+_IPSC2-") -> return "IPSC2 / DMR+" to prettify(name.substring(11))
            name.startsWith("FreeDMR_") -> return "FreeDMR" to prettify(name.substring(8))
            name.startsWith("FD_ADN_") -> return "ADN Systems" to prettify(name.substring(7))
            name.startsWith("SystemX_") -> return "FreeStar / SystemX" to prettify(name.substring(8))
        }
        return null
    }
}
