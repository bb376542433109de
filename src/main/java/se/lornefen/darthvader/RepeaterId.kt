package se.lornefen.darthvader

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * RadioID lookup: map a DMR/NXDN/P25/D-STAR repeater ID to its callsign + location.
 *
 * The `{mode}_repeaters.json` datasets map id -> callsign/city/state/country.
 * They are not shipped in the APK; they are downloaded by [update] and cached
 * in the app's files directory.
 */
object RepeaterId {

    /** Resolved repeater metadata. */
    data class Info(
        val call: String,
        val city: String,
        val state: String,
        val country: String,
        val frequency: String,
        val network: String,
    )

    private data class Source(val mode: String, val url: String, val file: String)

    private val SOURCES = listOf(
        Source("DMR",    "https://radioid.net/static/rptrs.json",         "dmr_repeaters.json"),
        Source("NXDN",   "https://radioid.net/static/nxdn_repeaters.json", "nxdn_repeaters.json"),
        Source("P25",    "https://radioid.net/static/p25_repeaters.json",  "p25_repeaters.json"),
        Source("D-STAR", "https://radioid.net/static/dstar_repeaters.json","dstar_repeaters.json"),
    )

    // mode -> (repeaterId -> Info)
    private val byMode = HashMap<String, HashMap<Int, Info>>()

    @Volatile
    private var loaded = false

    /** Resolve a repeater ID for a mode; null if unknown/unloaded. */
    fun info(mode: String, id: Int): Info? = byMode[mode]?.get(id)

    /** Convenience: just the callsign, or null. */
    fun callsign(mode: String, id: Int): String? = info(mode, id)?.call?.ifBlank { null }

    fun size(mode: String): Int = byMode[mode]?.size ?: 0

    /**
     * Load any cached datasets from disk (blocking, call off the main thread).
     * Safe to call repeatedly; only reads once.
     */
    fun ensureLoaded(ctx: Context) {
        // Double-checked: the volatile read skips the lock once loaded, and the second check stops
        // a waiting thread from loading again.
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            for (src in SOURCES) load(src.mode, File(ctx.filesDir, src.file))
            loaded = true
        }
    }

    /**
     * Download all repeater datasets and (re)load them. Returns a short per-mode
     * status string. Blocking — run off the main thread.
     */
    fun update(ctx: Context): String {
        // The cached files are read first, so a mode whose download fails keeps its table.
        ensureLoaded(ctx)
        val parts = SOURCES.map { src ->
            try {
                val f = fetch(src.url, File(ctx.filesDir, src.file))
                load(src.mode, f)
                "${src.mode}: ${size(src.mode)}"
            } catch (e: Throwable) {
                "${src.mode}: failed (${e.message})"
            }
        }
        return parts.joinToString(", ")
    }

    private fun fetch(url: String, dest: File): File {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            // Generous read timeout, since the datasets are large single downloads.
            readTimeout = 120_000
            requestMethod = "GET"
        }
        // The download goes to a side file that replaces the cached one only once it is whole, so
        // an HTTP or connection error, before or mid-copy, keeps the old copy.
        val part = File(dest.path + ".part")
        conn.inputStream.use { input ->
            FileOutputStream(part).use { out -> input.copyTo(out) }
        }
        part.renameTo(dest)
        return dest
    }

    private fun load(mode: String, file: File) {
        if (!file.exists()) return
        val map = HashMap<Int, Info>()
        try {
            val text = file.readText()
            val root = JSONObject(text)
            val arr = root.optJSONArray("rptrs")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // An "id" of 0 or absent falls back to "identity_id". Entries with neither are
                    // skipped, so 0 is never a key.
                    val id = o.optInt("id", 0).let { if (it != 0) it else o.optInt("identity_id", 0) }
                    if (id == 0) continue
                    map[id] = Info(
                        call = o.optString("callsign").trim().uppercase(),
                        city = o.optString("city").trim(),
                        state = o.optString("state").trim(),
                        country = o.optString("country").trim(),
                        frequency = o.optString("frequency").trim(),
                        network = o.optString("ipsc_network").trim(),
                    )
                }
            }
        } catch (_: Throwable) {
            // Corrupt/partial file — keep whatever was parsed so far; a future update refetches.
        }
        // The table is replaced only after parsing ends, so a corrupt file still replaces it with
        // the entries read before the error. A missing file returns early and keeps the previous
        // table.
        byMode[mode] = map
    }
}
