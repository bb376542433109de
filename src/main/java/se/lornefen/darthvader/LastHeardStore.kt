/*
 * Keeps a process-wide map of recently heard stations, read once from a JSON file in filesDir and
 * rewritten in full after every change. Merge, mergeCall, note, noteAll and entries first call
 * ensureLoaded, so the file is read before the map is touched. Repeater tables, call tables and
 * live voice notes all fold into one map, where a newer timestamp wins per key. Each change then
 * prunes entries older than the retention window and saves. Object-level synchronization guards
 * the map.
 */
package se.lornefen.darthvader

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Persistent "last heard" map: survives process restarts (JSON in filesDir
 * plus a retention pref, default [DEFAULT_HOURS] h, at most 168 h).
 *
 * Keyed by "mode:call" when a call sign is known, otherwise "mode:src".
 */
object LastHeardStore {
    const val DEFAULT_HOURS = 12
    private const val HOUR_MS = 3_600_000L

    /**
     * Insertion-ordered; touched only inside synchronized methods or the synchronized block in
     * ensureLoaded.
     */
    private val map = LinkedHashMap<String, LhEntry>()
    @Volatile private var loaded = false
    /**
     * Volatile so a window set by setRetentionHours is seen by later prunes; the 12 h default is
     * 43,200,000 ms.
     */
    @Volatile private var retentionMs = DEFAULT_HOURS * HOUR_MS

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("lastheard", Context.MODE_PRIVATE)

    fun retentionHours(ctx: Context) =
        prefs(ctx).getInt("retention_h", DEFAULT_HOURS).coerceIn(1, 168)

    @Synchronized fun setRetentionHours(ctx: Context, hours: Int) {
        // Clamped to 1..168 both here and when read back, e.g. 200 is stored as 168 and 0 as 1.
        val h = hours.coerceIn(1, 168)
        prefs(ctx).edit().putInt("retention_h", h).apply()
        retentionMs = h * HOUR_MS
        // A shrunk window takes effect at once: entries now outside it are dropped and the file is
        // rewritten.
        prune(System.currentTimeMillis())
        save(ctx)
    }

    fun ensureLoaded(ctx: Context) {
        // Double-checked: once loading is done, this unlocked read skips the lock, and the second
        // check inside stops two threads from both loading.
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            retentionMs = retentionHours(ctx) * HOUR_MS
            // Any read or parse error is swallowed; entries parsed before it stay, loaded still
            // becomes true, and the file is not retried.
            runCatching {
                val f = File(ctx.filesDir, "lastheard.json")
                if (f.exists()) {
                    val arr = JSONArray(f.readText())
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        val e = LhEntry(
                            o.getInt("src"), o.optString("dst"), o.optString("slot"),
                            o.optString("mode", ""), o.optString("server"), o.getLong("ts"),
                            o.optInt("dur"), o.optInt("loss"), o.optInt("rssi"),
                            o.optString("call"))
                        // Same key rule as noteVoice: mode plus the call sign if non-blank,
                        // otherwise mode plus the numeric src.
                        map[if (e.call.isNotBlank()) "${e.mode}:${e.call}" else "${e.mode}:${e.src}"] = e
                    }
                }
            }
            loaded = true
        }
    }

    /** Repeater rows: src, dst, slot, age_s, dur_s, loss_pct, rssi. */
    @Synchronized fun merge(ctx: Context, mode: String, server: String, rawTab: String) {
        ensureLoaded(ctx)
        val now = System.currentTimeMillis()
        for (tl in rawTab.split('\n').filter { it.isNotBlank() }) {
            val c = tl.split('\t')
            // Rows whose first column is not an integer are skipped.
            val src = c.getOrNull(0)?.toIntOrNull() ?: continue
            // age_s is "seconds ago" at response time — normalise to an
            // absolute timestamp so retention math can't drift as rows age.
            val ts = now - (c.getOrNull(3)?.toLongOrNull() ?: 0L) * 1000
            val key = "$mode:$src"
            // A missing key gives null, which is not equal to false, so the row is inserted; an
            // existing entry is replaced only by a strictly newer ts, e.g. 1000 replaces 900 but
            // not 1000.
            if (map[key]?.let { ts > it.ts } != false) {           // newer wins
                map[key] = LhEntry(src, c.getOrNull(1) ?: "", c.getOrNull(2) ?: "",
                    mode, server, ts, c.getOrNull(4)?.toIntOrNull() ?: 0,
                    c.getOrNull(5)?.toIntOrNull() ?: 0, c.getOrNull(6)?.toIntOrNull() ?: 0)
            }
        }
        // Pruning uses the same now that produced the row timestamps.
        prune(now); save(ctx)
    }

    /** Call rows: call, dst, age_s. */
    @Synchronized fun mergeCall(ctx: Context, mode: String, server: String, rawTab: String) {
        ensureLoaded(ctx)
        val now = System.currentTimeMillis()
        for (tl in rawTab.split('\n').filter { it.isNotBlank() }) {
            val c = tl.split('\t')
            val call = c.getOrNull(0)?.trim() ?: ""
            if (call.isEmpty()) continue
            val ts = now - (c.getOrNull(2)?.toLongOrNull() ?: 0L) * 1000
            val key = "$mode:$call"
            if (map[key]?.let { ts > it.ts } != false)
                // Call-only rows carry src 0 and an empty slot, with duration, loss and rssi left
                // at 0.
                map[key] = LhEntry(0, c.getOrNull(1) ?: "", "", mode, server, ts, call = call)
        }
        prune(now); save(ctx)
    }

    /** Live-note a single talker; an older entry never replaces a newer one. */
    @Synchronized fun note(ctx: Context, key: String, e: LhEntry) {
        ensureLoaded(ctx)
        // Unlike merge, an equal timestamp also replaces the stored entry.
        if (map[key]?.let { e.ts >= it.ts } != false) map[key] = e
        // Age is measured against the new entry's own ts rather than the current clock.
        prune(e.ts)
        save(ctx)
    }

    /**
     * Batched [note] — one prune and one disk write for the whole batch instead
     * of [note]'s per-entry write.
     */
    @Synchronized fun noteAll(ctx: Context, items: List<Pair<String, LhEntry>>) {
        if (items.isEmpty()) return
        ensureLoaded(ctx)
        for ((key, e) in items) {
            val prev = map[key]
            if (prev == null || e.ts >= prev.ts) map[key] = e
        }
        prune(System.currentTimeMillis())
        save(ctx)
    }

    fun noteVoice(ctx: Context, mode: String, server: String,
                  src: Int = 0, call: String = "",
                  dst: String = "", slot: String = "") {
        // The timestamp is taken here, so the entry always counts as heard now.
        val key = if (call.isNotBlank()) "$mode:$call" else "$mode:$src"
        note(ctx, key, LhEntry(src, dst, slot, mode, server,
            System.currentTimeMillis(), call = call))
    }

    @Synchronized fun entries(ctx: Context): List<LhEntry> {
        ensureLoaded(ctx)
        prune(System.currentTimeMillis())
        // Returns a newly built list, newest first, after expired entries are dropped.
        return map.values.sortedByDescending { it.ts }
    }

    private fun prune(now: Long) {
        val iter = map.entries.iterator()
        while (iter.hasNext()) {
            // Only entries strictly older than retentionMs go; with 12 h, ts 43,200,001 ms before
            // now is removed and 43,200,000 ms stays.
            if (now - iter.next().value.ts > retentionMs) iter.remove()
        }
    }

    private fun save(ctx: Context) {
        runCatching {
            val arr = JSONArray()
            for (e in map.values) arr.put(JSONObject(mapOf(
                "src" to e.src, "dst" to e.dst, "slot" to e.slot, "mode" to e.mode,
                "server" to e.server, "ts" to e.ts, "dur" to e.durSec,
                "loss" to e.lossPct, "rssi" to e.rssi, "call" to e.call)))
            // The whole map is written each time; any failure is swallowed and the map in memory
            // is left as it is.
            File(ctx.filesDir, "lastheard.json").writeText(arr.toString())
        }
    }
}
