package se.lornefen.darthvader

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-connection audio-processing chain (gain/AGC/limiter/EQ).
 *
 * Profiles are persisted here in SharedPreferences as JSON and pushed
 * to the native core.
 */
object ChainStore {
    private const val PREFS = "audio_chains"

    /** Fixed EQ band centres (Hz). */
    val BAND_HZ = intArrayOf(250, 500, 900, 1400, 2000, 2800, 3300)

    /**
     * Joined with ":" and a direction, this gives the per-server key resolve reads, e.g.
     * serverCtx("X", "a") + ":rx" is "chain:X:a:rx".
     */
    fun serverCtx(mode: String, label: String) = "chain:$mode:$label"

    /**
     * The empty label leaves a double colon, so modeCtx("X") + ":tx" is "chain:X::tx", the
     * mode-wide key in resolve.
     */
    fun modeCtx(mode: String) = "chain:$mode:"

    /**
     * Stable connection key. EchoLink is treated as ONE connection
     * (one profile for all its stations). Other modes key per label.
     */
    fun connKey(mode: String, label: String): String =
        if (mode == "EchoLink") "EchoLink:" else "$mode:$label"

    /** Loads a stored chain; null if missing or unreadable. */
    fun load(ctx: Context, key: String): ChainCfg? {
        // Any parse failure, including malformed JSON, yields null so resolve falls through to the
        // next key.
        return runCatching {
            val s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(key, null) ?: return null
            val o = JSONObject(s)
            // The stored EQ is fitted to 7 bands: missing entries become 0f and entries past index
            // 6 are dropped.
            val eq = o.optJSONArray("eq")?.let { a ->
                FloatArray(7) { i -> if (i < a.length()) a.optDouble(i).toFloat() else 0f }
            } ?: FloatArray(7)
            ChainCfg(
                enabled = o.optBoolean("enabled"),
                gainDb = o.optDouble("gainDb").toFloat(),
                agc = o.optBoolean("agc"),
                agcTarget = o.optDouble("agcTarget", 8000.0).toFloat(),
                limCeilDb = o.optDouble("limCeilDb", -0.8).toFloat(),
                eqOn = o.optBoolean("eqOn"),
                eq = eq,
            )
        }.getOrNull()
    }

    fun save(ctx: Context, key: String, c: ChainCfg) {
        val o = JSONObject(
            mapOf(
                "enabled" to c.enabled,
                "gainDb" to c.gainDb,
                "agc" to c.agc,
                "agcTarget" to c.agcTarget,
                "limCeilDb" to c.limCeilDb,
                "eqOn" to c.eqOn,
            )
        )
        val a = JSONArray()
        c.eq.forEach { a.put(it.toDouble()) }
        o.put("eq", a)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(key, o.toString()).apply()
    }

    /**
     * Resolve the effective chain for a connection. direction: "rx"
     * (incoming) or "tx" (outgoing). Lookup order: (mode,server) ->
     * mode -> default -> peer/svx mailbox entries for the label ->
     * mode-wide key. Nothing set anywhere -> disabled/unity.
     */
    fun resolve(ctx: Context, mode: String, label: String, dir: String): ChainCfg {
        val specific = load(ctx, "chain:$mode:$label:$dir")
        if (specific != null) return specific
        val modeWide = load(ctx, "chain:$mode::$dir")
        if (modeWide != null) return modeWide
        // A stored default for this direction is returned before any peer, svx or mode: entry is
        // looked at.
        val def = load(ctx, "default:$dir")
        if (def != null) return def
        // Persisted link OR connected-repeater mailbox entry
        for (p in listOf("peer:$label:$dir", "svx:$label:$dir")) {
            val t = load(ctx, p)
            if (t != null) return t
        }
        val modeW = load(ctx, "mode:$mode:$dir")
        if (modeW != null) return modeW
        // No key matched, so the chain is disabled with 0 dB gain and a flat EQ.
        return ChainCfg()
    }

    /**
     * Push the effective RX + TX chains for a connection to the native
     * core.
     */
    fun push(ctx: Context, mode: String, label: String) {
        // For EchoLink every label maps to the same key, so all its stations share one native
        // chain.
        val key = connKey(mode, label)
        val rx = resolve(ctx, mode, label, "rx")
        val tx = resolve(ctx, mode, label, "tx")
        // The boolean selects the direction: true for RX, false for TX.
        NativeCore.audioSetConnChain(
            key, true, rx.enabled, rx.gainDb, rx.agc, rx.agcTarget, rx.limCeilDb, rx.eqOn, rx.eq
        )
        NativeCore.audioSetConnChain(
            key, false, tx.enabled, tx.gainDb, tx.agc, tx.agcTarget, tx.limCeilDb, tx.eqOn, tx.eq
        )
    }
}
