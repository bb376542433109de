/*
 * Keeps in-memory tables of DMR and NXDN radio IDs, read from two CSV files in the app's files
 * directory, and answers lookups by ID or by callsign. ensureLoaded fills both maps once, and the
 * lookup functions only see what that load or a later update put there, so they belong after it.
 * update downloads each list over its local file, reloads that map and returns one status line per
 * list. Both loaders skip the header row and any row without a numeric ID and a non-empty
 * callsign.
 */
package se.lornefen.darthvader

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object RadioId {
    private const val DMR_URL = "https://radioid.net/static/user.csv"
    private const val NXDN_URL = "https://radioid.net/static/nxdn.csv"

    /**
     * Built from CSV columns: call from 1, name from 2 and 3, then city, state and country from 4
     * to 6; missing columns become empty strings.
     */
    data class DmrId(val call: String, val name: String, val city: String, val state: String, val country: String)

    private val dmr = HashMap<Int, DmrId>()
    /**
     * nxdnCall and nxdnCountry split this packed value again, so "AB1CD|" gives the call "AB1CD"
     * and a null country.
     */
    private val nxdn = HashMap<Int, String>() // "call|country"
    @Volatile private var loaded = false

    // ---- Lookups (synkron, efter ensureLoaded) -----------------------------

    fun dmrInfo(id: Int): DmrId? = dmr[id]
    fun dmrCall(id: Int): String? = dmr[id]?.call?.takeIf { it.isNotBlank() }
    fun dmrCountry(id: Int): String? = dmr[id]?.country?.takeIf { it.isNotBlank() }
    fun nxdnCall(id: Int): String? = nxdn[id]?.substringBefore('|')?.takeIf { it.isNotBlank() }
    /**
     * With the empty default, a value lacking '|' yields "", which takeIf turns into null.
     */
    fun nxdnCountry(id: Int): String? = nxdn[id]?.substringAfter('|', "")?.takeIf { it.isNotBlank() }

    /** Reverse lookup: callsign → DMR-ID. Tar den första ID som matchar exakt. */
    fun dmrIdForCall(call: String): Int? {
        val target = call.trim().uppercase()
        if (target.isEmpty()) return null
        for ((id, info) in dmr) {
            // Iteration follows HashMap order, not file order, so when several IDs share a
            // callsign, which one is returned is not fixed.
            if (info.call.uppercase() == target) return id
        }
        return null
    }

    /**
     * Prefix-sökning: returnerar upp till [limit] träffar av callsigns som börjar med [prefix]
     * (case-insensitive), med deras DMR-ID. Sorterade alfabetiskt på callsign.
     */
    fun searchByCallsign(prefix: String, limit: Int = 10): List<Pair<String, Int>> {
        val p = prefix.trim().uppercase()
        // "S" returns an empty list, while "SM" starts a scan.
        if (p.length < 2) return emptyList()
        val out = ArrayList<Pair<String, Int>>()
        for ((id, info) in dmr) {
            val call = info.call.uppercase()
            if (call.startsWith(p)) {
                out.add(info.call to id)
                // Collection stops at limit * 3 matches (30 with the default) in hash order, so
                // the sorted result is the alphabetically first among those collected, not among
                // all matches.
                if (out.size >= limit * 3) break  // early cap
            }
        }
        // Sorts on the callsign as stored, so letter case affects the order.
        return out.sortedBy { it.first }.take(limit)
    }

    // ---- Laddning ----------------------------------------------------------

    /** Laddar listorna från lokala filer, en gång. */
    fun ensureLoaded(ctx: Context) {
        // The volatile flag lets later calls skip the lock, and the second check inside it stops
        // two threads from loading twice.
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            loadDmr(File(ctx.filesDir, "user.csv"))
            loadNxdn(File(ctx.filesDir, "nxdn.csv"))
            // Set only after both files are read, so other callers wait on the lock instead of
            // seeing half-filled maps.
            loaded = true
        }
    }

    /** Laddar ner båda listorna och laddar om. Returnerar en statussträng. */
    fun update(ctx: Context): String {
        // The local files are read first, so a list whose download fails keeps its entries.
        ensureLoaded(ctx)
        // Each list has its own runCatching, so one failing download does not stop the other, and
        // the exception message goes into the status.
        val dmrRes = runCatching {
            val f = fetch(DMR_URL, File(ctx.filesDir, "user.csv"))
            loadDmr(f)
            "user.csv: ${dmr.size} IDs"
        }.getOrElse { "user.csv: failed (${it.message})" }
        val nxdnRes = runCatching {
            val f = fetch(NXDN_URL, File(ctx.filesDir, "nxdn.csv"))
            loadNxdn(f)
            "nxdn.csv: ${nxdn.size} IDs"
        }.getOrElse { "nxdn.csv: failed (${it.message})" }
        return "$dmrRes\n$nxdnRes"
    }

    private fun fetch(url: String, out: File): File {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // Values are milliseconds: 15 s to connect and 120 s of waiting on a read.
            connectTimeout = 15000
            readTimeout = 120000
            requestMethod = "GET"
        }
        // Written to a side file that replaces the list only once it is whole, so a failed download
        // keeps the old list.
        val part = File(out.path + ".part")
        conn.inputStream.use { inp -> part.outputStream().use { o -> inp.copyTo(o) } }
        part.renameTo(out)
        return out
    }

    private fun loadDmr(file: File) {
        // A missing file leaves the current map untouched.
        if (!file.exists()) return
        dmr.clear()
        runCatching {
            // useLines closes the reader when the sequence ends, and drop(1) skips the header row.
            file.bufferedReader().useLines { lines ->
                lines.drop(1).forEach { line ->
                    val c = line.split(',')
                    if (c.size >= 2) {
                        val id = c[0].trim().toIntOrNull()
                        val call = c[1].trim()
                        if (id != null && call.isNotEmpty()) {
                            // Given first name "X" and an empty surname, the joined "X " trims to
                            // "X".
                            val name = listOf(
                                c.getOrNull(2)?.trim().orEmpty(),
                                c.getOrNull(3)?.trim().orEmpty()
                            ).joinToString(" ").trim()
                            // A later row with the same ID overwrites the earlier one.
                            dmr[id] = DmrId(
                                call = call,
                                name = name,
                                city = c.getOrNull(4)?.trim().orEmpty(),
                                state = c.getOrNull(5)?.trim().orEmpty(),
                                country = c.getOrNull(6)?.trim().orEmpty()
                            )
                        }
                    }
                }
            }
        }
    }

    private fun loadNxdn(file: File) {
        if (!file.exists()) return
        nxdn.clear()
        runCatching {
            file.bufferedReader().useLines { lines ->
                lines.drop(1).forEach { line ->
                    val c = line.split(',')
                    if (c.size >= 2) {
                        val id = c[0].trim().toIntOrNull()
                        val call = c[1].trim()
                        // Country is taken from column 6, the same position as in the DMR list.
                        val country = c.getOrNull(6)?.trim().orEmpty()
                        if (id != null && call.isNotEmpty()) nxdn[id] = "$call|$country"
                    }
                }
            }
        }
    }
}
