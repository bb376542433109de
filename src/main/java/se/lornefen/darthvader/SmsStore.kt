/*
 * Keeps SMS records in memory, keyed by timestamp and sender, and loads them once from a JSON file
 * in app storage. merge parses tab-separated rows, adds only keys not yet seen, drops the
 * earliest-inserted entries past the cap, and rewrites the file when anything was added. messages
 * returns a newest-first copy. Both public calls run ensureLoaded first, so stored records are in
 * the map before new rows are checked against it.
 */
package se.lornefen.darthvader

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Tracks DMR Private SMS traffic for the operator-commands page.
 *
 * Entries are deduplicated by "ts:src", capped at [MAX] (oldest dropped first)
 * and persisted to filesDir/dmr_sms.json.
 */
object SmsStore {
    private const val MAX = 200
    /**
     * Insertion order is kept, so the first key is always the earliest-added entry, which the trim
     * in merge removes.
     */
    private val map = LinkedHashMap<String, SmsMsg>()  // "ts:src" -> msg
    @Volatile private var loaded = false

    fun ensureLoaded(ctx: Context) {
        if (loaded) return
        synchronized(this) {
            // Checked again inside the lock so threads that both passed the first check parse the
            // file only once.
            if (loaded) return
            runCatching {
                val f = File(ctx.filesDir, "dmr_sms.json")
                if (f.exists()) {
                    val arr = JSONArray(f.readText())
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)

                            val m = SmsMsg(
                            ts = o.getLong("ts"),
                            src = o.getInt("src"), dst = o.optInt("dst"),
                            pc = o.optBoolean("pc"), kind = o.optString("kind"),
                            text = o.optString("text"),
                        )
                        map["${m.ts}:${m.src}"] = m
                    }
                }
            }
            // Set even when parsing fails, so a corrupt file is not retried and is overwritten by
            // the next save.
            loaded = true
        }
    }

    /** Merges raw rows (ts, src, dst, flag, kind, text...); the text may span the remaining columns. */
    @Synchronized
    fun merge(ctx: Context, rawTab: String) {
        ensureLoaded(ctx)
        var changed = false
        for (line in rawTab.split('\n').filter { it.isNotBlank() }) {
            val c = line.split('\t')
            if (c.size < 6) continue
            val ts = c[0].toLongOrNull() ?: continue
            // An unreadable sender becomes 0, so such rows with the same timestamp share one key.
            val src = c[1].toIntOrNull() ?: 0
            val key = "$ts:$src"
            if (key in map) continue
            // For example, "5\t7\t9\t1\tsms\ta\tb" gives pc true and text "a\tb".
            map[key] = SmsMsg(ts, src, c[2].toIntOrNull() ?: 0, c[3] == "1", c[4], c.subList(5, c.size).joinToString("\t"))
            changed = true
        }
        while (map.size > MAX) map.remove(map.keys.first())
        if (changed) save(ctx)
    }

    @Synchronized
    fun messages(ctx: Context): List<SmsMsg> {
        ensureLoaded(ctx)
        return map.values.sortedByDescending { it.ts }
    }

    private fun save(ctx: Context) {
        runCatching {
            val arr = JSONArray()
            // Written in map order, so reloading restores the same eviction order.
            for (m in map.values) arr.put(JSONObject(mapOf(
                "ts" to m.ts, "src" to m.src, "dst" to m.dst,
                "pc" to m.pc, "kind" to m.kind, "text" to m.text,
            )))
            File(ctx.filesDir, "dmr_sms.json").writeText(arr.toString())
        }
    }
}
