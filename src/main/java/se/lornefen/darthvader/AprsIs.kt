package se.lornefen.darthvader

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * APRS-IS client.
 *
 * A daemon [worker] thread keeps a single long-lived TCP connection to a
 * configurable APRS-IS server, logs in (user/passcode/filter) and streams
 * lines.
 *
 * Every received line is appended verbatim to the shared activity ring
 * buffer [activity] so it shows up in the Activity panel.  Position packets
 * feed the station list, messages addressed to one of our callsigns go to
 * the persisted inbox (with ack/retry tracking for our own messages), and
 * messages matching an enabled topic go to the topic feed.
 */
object AprsIs {

    private const val TAG = "dvcore-aprsis"
    private const val PREFS = "aprsis"

    data class Config(
        val enabled: Boolean,
        val host: String,
        val port: Int,
        val callsign: String,   // callsign used for login and TX
        val filter: String,
    )

    /** Stored server entry; [label] is the key referenced by the active pref. */
    fun servers(ctx: Context): List<Map<String, String>> = try {
        /**
         * Unreadable JSON or a non-object element yields an empty list rather than an exception.
         */
        val arr = JSONArray(
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("servers", "[]") ?: "[]")
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            o.keys().asSequence().associate { it to o.optString(it) }
        }
    } catch (e: Throwable) { emptyList() }

    fun saveServers(ctx: Context, list: List<Map<String, String>>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject(it)) }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("servers", arr.toString()).apply()
    }

    fun activeLabel(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("active", "") ?: ""

    fun setActive(ctx: Context, label: String) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("active", label).apply()

    fun enabled(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", false)

    fun setEnabled(ctx: Context, on: Boolean) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", on).apply()

    /** The user's callsign LIST (uppercase, trimmed).  If the list is empty
     *  or missing, falls back to the legacy single-call pref.  Empty only if
     *  nothing was ever set — callers must handle the empty case. */
    fun callsigns(ctx: Context): List<String> {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val arr = JSONArray(sp.getString("callsigns", "[]") ?: "[]")
        val list = (0 until arr.length()).map { arr.optString(it).uppercase().trim() }
            .filter { it.isNotEmpty() }
        if (list.isNotEmpty()) return list
        // Legacy fallback: the pre-multi-callsign pref.
        val legacy = (sp.getString("callsign", "") ?: "").uppercase().trim()
        return if (legacy.isNotEmpty()) listOf(legacy) else emptyList()
    }

    /** Persist the callsign list (uppercased/trimmed/de-duplicated, in order). */
    fun saveCallsigns(ctx: Context, list: List<String>) {
        val arr = JSONArray()
        list.map { it.uppercase().trim() }.filter { it.isNotEmpty() }.distinct()
            .forEach { arr.put(it) }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("callsigns", arr.toString()).apply()
    }

    /** The APRS source identity for TX (send/beacon/ack): the selected callsign
     *  if it is in the user's list, else the first in the list, else "". */
    fun sendCallsign(ctx: Context): String {
        val list = callsigns(ctx)
        val sel = (ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("sendCall", "") ?: "").uppercase().trim()
        // If the selected callsign has since been removed from the list, the first entry is used
        // instead.
        return list.firstOrNull { it == sel } ?: list.firstOrNull().orEmpty()
    }

    fun setSendCallsign(ctx: Context, call: String) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("sendCall", call.uppercase().trim()).apply()

    /** Legacy single-call accessors; they route through the list/send identity. */
    fun aprsCallsign(ctx: Context): String = sendCallsign(ctx)
    fun setAprsCallsign(ctx: Context, call: String) {
        // A blank call is ignored, so this cannot clear the send identity.
        val c = call.uppercase().trim(); if (c.isEmpty()) return
        // Adding via the legacy API also adds it to the user's list.
        val list = callsigns(ctx).toMutableList()
        if (c !in list) { list.add(c); saveCallsigns(ctx, list) }
        setSendCallsign(ctx, c)
    }

    /** All of the user's callsigns, uppercased. */
    private fun myCalls(ctx: Context): List<String> =
        callsigns(ctx).map { it.uppercase() }

    fun config(ctx: Context): Config {
        val servers = servers(ctx)
        // If no entry's label matches the active label (including the empty default), the first
        // stored server is used.
        val s = servers.firstOrNull { it["label"] == activeLabel(ctx) }
            ?: servers.firstOrNull()
        val raw = s?.get("host") ?: ""
        val host = raw.substringBefore(':')
        // Host entries take the form "host:port", split at the last colon. "host:14580" gives port
        // 14580. A missing or non-numeric port gives 0, which start() refuses.
        val port = if (raw.contains(':')) raw.substringAfterLast(':').trim().toIntOrNull() ?: 0 else 0
        val baseFilter = s?.get("filter") ?: ""
        // m/50 is the default when the server entry has no filter; an
        // r/lat/lon/radius term centres the feed on OUR position once we have
        // a fix, plus the topic filter term.  All go into one filter line.
        val effectiveBase = baseFilter.ifBlank { "m/50" }
        val pos = myPosition(ctx)
        val parts = mutableListOf<String>()
        if (pos != null) {
            // Geographic radius around our position.
            parts += "r/%.4f/%.4f/%d".format(Locale.US, pos.first, pos.second, nearRadiusKm(ctx))
        }
        // Topic filter: while any topic is on, add the user's topic scope
        // filter term so that topic traffic outside the r/ radius still arrives.
        topicFilterTerm(ctx)?.let { parts += it }
        // The terms join in a fixed order: radius, topic scope, then base. With a fix at
        // 59.3293,18.0686, a 70 km radius, scope "g/POTA" and no stored filter, the result is
        // "r/59.3293/18.0686/70 g/POTA m/50". Locale.US keeps '.' as the decimal separator
        // whatever the device locale.
        val filter = (parts + effectiveBase).joinToString(" ").trim()
        return Config(enabled(ctx), host, port, aprsCallsign(ctx), filter)
    }

    /** Own-position beacon: a configurable fixed point.  With [useGps] it
     *  tracks the device GPS fix instead of [lat]/[lon].  Symbol uses the
     *  APRS symbol table char + symbol code. */
    data class Beacon(
        val useGps: Boolean = true,
        val lat: Double = 0.0, val lon: Double = 0.0,
        val symTable: String = "/", val symCode: String = ">",   // default car/mobile
        val comment: String = "",
        /** Periodic auto-beacon enabled. */
        val on: Boolean = false,
        /** Auto-beacon interval in minutes (1–1440). */
        val intervalMin: Int = 20,
    )

    /**
     * The interval is clamped on read too, so an out-of-range stored value still yields 1..1440
     * minutes.
     */
    fun beaconCfg(ctx: Context): Beacon {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Beacon(
            useGps    = sp.getBoolean("b_useGps", true),
            lat       = sp.getFloat("b_lat", 0f).toDouble(),
            lon       = sp.getFloat("b_lon", 0f).toDouble(),
            symTable  = sp.getString("b_symTable", "/") ?: "/",
            symCode   = sp.getString("b_symCode", ">") ?: ">",
            comment   = sp.getString("b_comment", "") ?: "",
            on        = sp.getBoolean("b_on", false),
            intervalMin = sp.getInt("b_interval", 20).coerceIn(1, 1440),
        )
    }

    fun saveBeacon(ctx: Context, b: Beacon) {
        // Coordinates are stored as Float, so they lose precision on the round trip (about 1e-5
        // degree near ±180). 0,0 is read back by myPosition as "no fixed point".
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("b_useGps", b.useGps)
            .putFloat("b_lat", b.lat.toFloat()).putFloat("b_lon", b.lon.toFloat())
            .putString("b_symTable", b.symTable).putString("b_symCode", b.symCode)
            .putString("b_comment", b.comment)
            .putBoolean("b_on", b.on).putInt("b_interval", b.intervalMin.coerceIn(1, 1440))
            .apply()
    }

    // ── Message topics (#APRSThursday, #POTA, #SOTA…) ──────────────────────
    //
    // Fixed topics are always present; users may add their own.  Each topic
    // is on or off.  While any topic is on, the topic scope filter term is
    // added to the APRS-IS server filter in config() above.

    // Fixed, app-known topics (cannot be removed).
    val FIXED_TOPICS: List<String> = listOf("#APRSThursday", "#POTA", "#SOTA", "#JOTA")

    /** Whether a tag is one of the always-present fixed topics
     *  (case-insensitive). */
    fun isFixedTopic(tag: String): Boolean =
        FIXED_TOPICS.any { it.equals(tag, ignoreCase = true) }

    /** Stored user-added (custom) topics.  Fixed topics are NOT included
     *  here — they're merged in by [topics]. */
    fun customTopics(ctx: Context): List<String> = try {
        // Stored tags equal to a fixed topic are dropped on read, so topics() never lists one
        // twice.
        val arr = JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("topics_custom", "[]") ?: "[]")
        (0 until arr.length()).map { arr.optString(it).trim() }.filter { it.isNotEmpty() && !isFixedTopic(it) }
    } catch (e: Throwable) { emptyList() }

    /** Add a user topic.  Normalizes to a leading '#', rejects duplicates and
     *  tags matching a fixed topic (case-insensitive). */
    fun addCustomTopic(ctx: Context, tagIn: String) {
        var t = tagIn.trim()
        if (!t.startsWith("#")) t = "#$t"
        // "pota" becomes "#pota" and is rejected as the fixed "#POTA". A lone "#" is rejected too.
        if (t.length <= 1 || isFixedTopic(t)) return
        val cur = customTopics(ctx)
        if (cur.any { it.equals(t, ignoreCase = true) }) return
        val arr = JSONArray(); (cur + t).forEach { arr.put(it) }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("topics_custom", arr.toString()).apply()
    }

    /** Remove a user-added topic (fixed topics are never stored here). */
    fun removeCustomTopic(ctx: Context, tag: String) {
        val arr = JSONArray(); customTopics(ctx).filter { !it.equals(tag, ignoreCase = true) }.forEach { arr.put(it) }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("topics_custom", arr.toString()).apply()
    }

    /** All topic tags: fixed first, then user-added. */
    fun topics(ctx: Context): List<String> = FIXED_TOPICS + customTopics(ctx)

    /** Per-topic on/off state, keyed by the lowercased tag; default off. */
    fun topicOn(ctx: Context, tag: String): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("topic_on_${tag.lowercase()}", false)
    /**
     * The key uses the lowercased tag, so on/off state is shared by all casings of a tag.
     */
    fun setTopicOn(ctx: Context, tag: String, on: Boolean) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("topic_on_${tag.lowercase()}", on).apply()

    /** Optional free-text per topic.  When non-empty, it is matched in
     *  received text instead of the bare tag. */
    fun topicText(ctx: Context, tag: String): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("topic_text_${tag.lowercase()}", "") ?: ""
    fun setTopicText(ctx: Context, tag: String, text: String) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("topic_text_${tag.lowercase()}", text).apply()

    /** Topics that are currently switched on. */
    private fun enabledTopics(ctx: Context): List<String> =
        topics(ctx).filter { topicOn(ctx, it) }

    /** Captured topic-conversation lines (newest last), the in-memory view of
     *  what arrived on any enabled topic.  Bounded; cleared on app restart. */
    private val topicFeed = ArrayDeque<AprsMessage>()
    /**
     * The copy is taken under the lock, so callers can iterate while the worker appends.
     */
    fun topicSnapshot(): List<AprsMessage> = synchronized(topicFeed) { topicFeed.toList() }

    // ── Station map ────────────────────────────────────────────────────────
    /** A heard station (from a received position packet). */
    data class Station(
        val call: String, val lat: Double, val lon: Double,
        val comment: String, val ts: Long, val distKm: Double = 0.0,
    )

    /** Everything heard, keyed by callsign (latest position wins), capped so a
     *  busy global feed can't grow unbounded.  In-memory, cleared on restart. */
    private val stations = HashMap<String, Station>()
    fun stationsSnapshot(): List<Station> =
        synchronized(stations) { stations.values.toList() }

    /** Record a received position packet as a station; packets at 0,0 are
     *  ignored. */
    private fun captureStation(p: AprsPacket) {
        // 0,0 is treated as "no position", not as a real point.
        if (p.type != "position" || (p.lat == 0.0 && p.lon == 0.0)) return
        val s = p.src.uppercase()
        synchronized(stations) {
            stations[s] = Station(s, p.lat, p.lon, p.comment, System.currentTimeMillis())
            // A repeat position replaces its entry without growing the map. A new callsign can
            // push it to 501, and one removal brings it back to 500. Finding the oldest entry is a
            // linear scan.
            if (stations.size > 500) {
                // drop the oldest
                stations.entries.minByOrNull { it.value.ts }?.let { stations.remove(it.key) }
            }
        }
    }

    // ── Station map / dashboard filter settings ────────────────────────────

    /** "Near place" radius in km around OUR position.  Default 70.  Used for
     *  the nearby list and the server r/ filter. */
    fun nearRadiusKm(ctx: Context): Int =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("near_radius_km", 70)
    fun setNearRadiusKm(ctx: Context, km: Int) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("near_radius_km", km.coerceIn(1, 5000)).apply()

    /** "Near place" max age in minutes.  Default 60 min (1 hour).  Set to 0
     *  for no limit. */
    fun nearMaxAgeMin(ctx: Context): Int =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("near_max_age_min", 60)
    /**
     * The upper bound is one week (10080 min). 0 disables the age limit.
     */
    fun setNearMaxAgeMin(ctx: Context, min: Int) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("near_max_age_min", min.coerceIn(0, 7 * 24 * 60)).apply()

    /** "Near place — show all" toggle.  When ON the max-age limit is ignored;
     *  the radius still applies.  Default OFF. */
    fun nearShowAll(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("near_show_all", false)
    fun setNearShowAll(ctx: Context, on: Boolean) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("near_show_all", on).apply()

    /** Our own position: fixed beacon point, or the device GPS fix when
     *  [Beacon.useGps] is set.  All distance filtering is measured from here. */
    fun myPosition(ctx: Context): Pair<Double, Double>? {
        val b = beaconCfg(ctx)
        // With GPS selected and no fix yet, there is no position. Distance filtering and the r/
        // term are then skipped.
        return if (b.useGps) Aprs.lastFix(ctx)
               else if (b.lat == 0.0 && b.lon == 0.0) null else b.lat to b.lon
    }

    /**
     * Great-circle distance by the haversine formula, using a 6371 km mean Earth radius. One
     * degree of latitude comes to about 111.2 km.
     */
    fun distanceKm(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
        val r = 6371.0
        val dLat = Math.toRadians(bLat - aLat); val dLon = Math.toRadians(bLon - aLon)
        val h = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(aLat)) * Math.cos(Math.toRadians(bLat)) *
                Math.sin(dLon / 2) * Math.sin(dLon / 2)
        return 2 * r * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h))
    }

    /** Stations heard within [nearRadiusKm] of us and within the max age
     *  (unless "show all" is on), excluding our own callsigns, with
     *  [Station.distKm] filled in (sorted nearest first).  Empty if no
     *  position fix. */
    fun nearbyStations(ctx: Context): List<Station> {
        val me = myPosition(ctx) ?: return emptyList()
        val maxKm = nearRadiusKm(ctx).toDouble()
        // 0 means no age limit, either from "show all" or from a stored max age of 0.
        val maxAgeMs = if (nearShowAll(ctx)) 0L else nearMaxAgeMin(ctx) * 60_000L
        val now = System.currentTimeMillis()
        val mine = myCalls(ctx)
        return stationsSnapshot().mapNotNull { s ->
            if (maxAgeMs > 0L && now - s.ts > maxAgeMs) return@mapNotNull null
            // Both sides are uppercased, but the match is exact: an SSID variant not in the list
            // still shows.
            if (s.call in mine) return@mapNotNull null
            val d = distanceKm(me.first, me.second, s.lat, s.lon)
            // distKm is only filled in here. Stored stations keep the default 0.
            if (d <= maxKm) s.copy(distKm = d) else null
        }.sortedBy { it.distKm }
    }

    // ── Topic scope settings ───────────────────────────────────────────────

    /** Topic scope mode.  Defaults to "world". */
    fun topicScope(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("topic_scope", "world") ?: "world"
    fun setTopicScope(ctx: Context, s: String) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("topic_scope", s).apply()

    /** Geographic scope radius in km from our position.  Default 100. */
    fun topicScopeKm(ctx: Context): Int =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("topic_scope_km", 100)
    fun setTopicScopeKm(ctx: Context, km: Int) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("topic_scope_km", km.coerceIn(1, 20000)).apply()

    /** Callsign prefix for the topic scope, stored trimmed and uppercased. */
    fun topicScopePrefix(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("topic_scope_prefix", "") ?: ""
    fun setTopicScopePrefix(ctx: Context, p: String) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("topic_scope_prefix", p.trim().uppercase()).apply()

    /** APRS filter term added to the APRS-IS server filter while any topic
     *  is on.  Hand-edit like "g/POTA". */
    fun topicScopeFilter(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("topic_scope_filter", "") ?: ""
    fun setTopicScopeFilter(ctx: Context, f: String) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("topic_scope_filter", f.trim()).apply()

    /** Extra server filter term: the topic scope filter, if any topic is on
     *  and the filter is set; otherwise null. */
    private fun topicFilterTerm(ctx: Context): String? {
        // No term is added unless a topic is on and a scope filter is set. A scope filter alone
        // never reaches the server.
        if (enabledTopics(ctx).isEmpty()) return null
        return topicScopeFilter(ctx).takeIf { it.isNotBlank() }
    }

    private const val MAX_MSGS = 200
    private const val MSGS = "aprsis_msgs"
    @Volatile private var appCtx: Context? = null

    // Whether the session should be running; the worker exits once it is cleared.
    @Volatile private var wantRunning = false

    /** Start the APRS-IS session (connect+login now, and reconnect after a
     *  drop).  If a worker is already running no new one is started. */
    @Synchronized
    fun start(ctx: Context) {
        val app = ctx.applicationContext
        appCtx = app
        val cfg = config(app)
        // Nothing starts and wantRunning stays unchanged while callsign, host or port is missing.
        if (cfg.callsign.isBlank() || cfg.host.isBlank() || cfg.port == 0) {
            stateText = "no callsign/server"; return
        }
        // The flag is set before the alive check. A start() arriving while a stopped worker is
        // still inside its loop keeps that worker running instead of starting a second one.
        wantRunning = true
        if (worker?.isAlive == true) return
        worker = thread(name = "aprs-is", isDaemon = true) { runLoop() }
        // Regular retry tick: resend pending messages past the 20s timeout.
        ticker.scheduleWithFixedDelay({ retryTick() }, 1, 1, TimeUnit.SECONDS)
        // Regular position tick: re-centres the server r/ filter when we have moved.
        ticker.scheduleWithFixedDelay({ positionTick() }, 15, 15, TimeUnit.SECONDS)
    }

    /** Stop the session cleanly (closes the socket; the worker exits via the
     *  [wantRunning] flag rather than an interrupt — Java sockets aren't
     *  reliably interruptible). */
    @Synchronized
    fun stop() {
        // The flag must be cleared before the socket is closed. The worker's blocked readLine then
        // fails and the loop sees the flag and exits instead of reconnecting.
        wantRunning = false
        try { sock?.close() } catch (e: Throwable) {}
        sock = null; out = null
        stateText = "idle"
    }

    fun isRunning(): Boolean = wantRunning

    // ── Connection state ────────────────────────────────────────────────────
    @Volatile var stateText = "idle"; private set

    // ── Session plumbing ────────────────────────────────────────────────────
    @Volatile private var sock: Socket? = null
    @Volatile private var out: OutputStream? = null
    private var worker: Thread? = null

    // ── Outbound message tracking ───────────────────────────────────────────
    // The ticker checks pending messages every second: one without an ack for
    // 20 s is resent, up to 3 retries, and then marked as timed out.  Received
    // messages get an ACK sent immediately by [handleLine].
    private data class Pending(var dest: String, var body: String, var sentMs: Long, var retries: Int)
    private val pending = HashMap<String, Pending>()           // msgId → pending
    private var msgCounter = 0                                  // cyclic 1..999
    /**
     * A single thread runs both ticks, so retryTick and positionTick never overlap each other.
     */
    private val ticker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    // ── Activity log + received messages (shared with the tab) ──────────────
    private val activity = ArrayDeque<String>()
    private fun log(s: String) {
        // Keeps the newest 200 lines.
        synchronized(activity) { activity.addLast(s); while (activity.size > 200) activity.removeFirst() }
    }
    fun activitySnapshot(): List<String> = synchronized(activity) { activity.toList() }

    /** Stable identity for select/delete/mark-read across ticks (the inbox
     *  rebuilds its in-memory list often).  Tuple of ts+sender+id+body works
     *  for both directions without a UUID column in the store. */
    fun msgKey(m: AprsMessage): String = "${m.ts}|${m.from}|${m.msgId}|${m.body}"

    // ── Persistence (survives app kills) ────────────────────────────────────
    fun messages(ctx: Context): List<AprsMessage> = try {
        val arr = JSONArray(ctx.getSharedPreferences(MSGS, Context.MODE_PRIVATE)
            .getString("list", "[]") ?: "[]")
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            AprsMessage(o.optLong("ts"), o.optString("from"), o.optString("to"),
                o.optString("body"), o.optBoolean("out"), o.optString("id"),
                o.optString("status"),
                o.optBoolean("read"))
        }
    } catch (e: Throwable) { emptyList() }

    private fun writeMessages(ctx: Context, list: List<AprsMessage>) {
        // The list is appended in time order, so takeLast keeps the newest 200 and older entries
        // are dropped on every write.
        val arr = JSONArray(); list.takeLast(MAX_MSGS).forEach { m ->
            arr.put(JSONObject().put("ts", m.ts).put("from", m.from).put("to", m.to)
                .put("body", m.body).put("out", m.outgoing).put("id", m.msgId)
                .put("status", m.status).put("read", m.read))
        }
        ctx.getSharedPreferences(MSGS, Context.MODE_PRIVATE).edit()
            .putString("list", arr.toString()).apply()
    }

    /** Number of received, unread messages — for the Messages row badge. */
    fun unreadCount(ctx: Context): Int = messages(ctx).count { !it.outgoing && !it.read }

    @Synchronized fun markRead(ctx: Context, keys: Set<String>) {
        // Every inbox write is a read-modify-write of the whole list. All writers go through
        // @Synchronized methods on this object so concurrent updates are not lost.
        writeMessages(ctx, messages(ctx).map { if (msgKey(it) in keys) it.copy(read = true) else it })
    }
    @Synchronized fun markAllRead(ctx: Context) {
        writeMessages(ctx, messages(ctx).map { if (!it.outgoing) it.copy(read = true) else it })
    }
    @Synchronized fun deleteMessages(ctx: Context, keys: Set<String>) {
        writeMessages(ctx, messages(ctx).filter { msgKey(it) !in keys })
    }

    @Synchronized
    private fun addMessage(ctx: Context, m: AprsMessage) {
        writeMessages(ctx, messages(ctx) + m)
    }

    @Synchronized
    private fun updateMsgStatus(ctx: Context, id: String, status: String) {
        // This is called while holding the pending lock. Nothing may take pending while holding
        // this object's monitor, or the two threads can deadlock.
        writeMessages(ctx, messages(ctx).map {
            if (it.outgoing && it.msgId == id) it.copy(status = status) else it
        })
    }

    // ── Network-change fast-path ────────────────────────────────────────────
    @Volatile private var kicked = false
    /** Position the server filter was last centred on, set by [runLoop] on
     *  every (re)connect and checked by [positionTick].  Null when there was
     *  no fix. */
    @Volatile private var filterPos: Pair<Double, Double>? = null
    /** Forces an immediate reconnect after a network change. */
    fun onNetworkChanged() {
        if (!wantRunning) return
        // The flag is set before the close so runLoop skips its 5 s wait and reconnects at once.
        kicked = true
        try { sock?.close() } catch (e: Throwable) {}
    }
    @Volatile private var rxCount = 0  // packet counter, for the periodic liveness log

    fun sendTrackedMessage(ctx: Context, dest: String, body: String): String {
        // Returns the assigned message id, or "" if connection isn't up.
        if (stateText != "connected") return ""
        val me = config(ctx).callsign
        // Cyclic message id 1..999.
        val id = synchronized(this) { msgCounter = msgCounter % 999 + 1; msgCounter.toString() }
        val line = AprsFmt.buildMessage(me, dest, body, id)
        sendRaw(line)
        Log.i(TAG, "msg TX #$id $me→$dest: $body")
        // dest is stored normalised because resends rebuild the line from it.
        synchronized(pending) { pending[id] = Pending(dest.uppercase().trim(), body, System.currentTimeMillis(), 0) }
        addMessage(ctx, AprsMessage(System.currentTimeMillis(),
            me.uppercase(), dest.uppercase().trim(), body, outgoing = true, msgId = id, status = "sent"))
        return id
    }

    /** Called once per second.  Resends pending messages after 20 s without
     *  an ack; after 3 retries they are marked timed out and dropped. */
    private fun retryTick() {
        // While disconnected nothing advances. Overdue entries are resent on the first tick after
        // reconnecting.
        if (stateText != "connected") return
        val ctx = appCtx ?: return
        val me = config(ctx).callsign
        val now = System.currentTimeMillis()
        synchronized(pending) {
            val iter = pending.entries.iterator()
            while (iter.hasNext()) {
                val e = iter.next(); val p = e.value
                // Timeline: sent at 0 s, resent at about 20, 40 and 60 s, marked "timeout" at
                // about 80 s. The check runs once a second, so each step may be up to 1 s late.
                if (now - p.sentMs < 20_000) continue
                if (p.retries >= 3) {
                    updateMsgStatus(ctx, e.key, "timeout"); iter.remove(); continue
                }
                p.retries++; p.sentMs = now
                sendRaw(AprsFmt.buildMessage(me, p.dest, p.body, e.key))
                updateMsgStatus(ctx, e.key, "retry")
            }
        }
    }

    // Dedup window for inbound messages.  The same packet can arrive more than
    // once; we ACK each but store it only once per minute for the same key.
    private val recentRx = HashMap<String, Long>()
    private const val DEDUP_MS = 60_000L

    private fun runLoop() {
        val ctx = appCtx ?: return
        while (wantRunning) {
            val cfg = config(ctx)
            // Remember the position the r/ filter is centred on for this
            // (re)login, so positionTick can tell when we have moved away.
            filterPos = myPosition(ctx)
            try {
                stateText = "connecting"
                val s = Socket()
                // The connect timeout is 8 s. No read timeout is set, so readLine blocks until
                // data arrives or the socket is closed by stop(), a network change or
                // positionTick.
                s.connect(InetSocketAddress(cfg.host, cfg.port), 8000)
                sock = s
                out = s.getOutputStream()
                // ISO-8859-1 maps every byte to one char, so any input decodes without
                // replacement. sendRaw encodes with the same charset.
                val rd = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.ISO_8859_1))
                // Login with passcode, client version and filter.
                sendRaw(AprsFmt.buildLogin(cfg.callsign, AprsFmt.passcode(cfg.callsign), CheckIn.version(), cfg.filter))
                stateText = "connected"
                log("connected to ${cfg.host}:${cfg.port} as ${cfg.callsign}")
                Log.i(TAG, "connected ${cfg.host}:${cfg.port} as ${cfg.callsign}  filter=[${cfg.filter}]")
                while (wantRunning) {
                    // A clean server close ends this session and falls through to the reconnect
                    // logic.
                    val line = rd.readLine() ?: break  // null = clean server close
                    handleLine(ctx, line)
                }
            } catch (e: Exception) {
                // A close from stop() or a kick also lands here. After a stop, the state ends as
                // "idle" once the loop exits.
                stateText = "failed: ${e.message}"
                log("error: ${e.message}")
                Log.w(TAG, "connect/stream error: ${e.message}")
            } finally {
                try { sock?.close() } catch (e: Throwable) {}
                sock = null; out = null
            }
            if (!wantRunning) break
            stateText = "reconnecting"
            // A kick (network change or moved position) reconnects at once;
            // otherwise wait 5 s before the next attempt.
            if (kicked) { kicked = false; continue }
            // 5 s backoff between failed or dropped sessions when no kick is pending.
            Thread.sleep(5_000)
        }
        stateText = "idle"
    }

    /** Periodic position check, every 15 s from [ticker].  If the server
     *  filter had no position, or we moved more than 15 km from it, the
     *  session is reconnected so the r/ filter is re-centred. */
    private fun positionTick() {
        if (!wantRunning || stateText != "connected") return
        val ctx = appCtx ?: return
        // Without a current fix the filter is left as is. A first fix after a login without one
        // forces a reconnect.
        val now = myPosition(ctx) ?: return
        val prev = filterPos
        if (prev != null) {
            val d = distanceKm(prev.first, prev.second, now.first, now.second)
            // Movement up to 15 km keeps the current filter. Beyond that the session is rebuilt
            // around the new point.
            if (d <= 15.0) return          // still close to the filter centre → leave it
        }
        // Move detected (or first fix): close the socket so runLoop reconnects
        // with a filter centred on the new position.
        Log.i(TAG, "re-centering filter on new position ${"%.3f".format(now.first)},${"%.3f".format(now.second)}")
        kicked = true
        try { sock?.close() } catch (e: Throwable) {}
    }

    private fun handleLine(ctx: Context, line: String) {
        log(line)
        // Lines beginning with "#" are server comments. They still go to the activity log above,
        // but are not parsed.
        if (line.startsWith("#")) return                  // server banner / logresp
        // Periodic liveness log.
        rxCount++
        if (rxCount % 100 == 0) Log.i(TAG, "rx lines=$rxCount  stations=${stations.size}")
        val p = AprsFmt.parseLine(line)
        if (p.type == "unknown") return
        // Map feed: position packets update the station store.
        if (p.type == "position") { captureStation(p); return }
        if (p.type != "message") return
        // Resolve whether the message is addressed to one of our callsigns
        // (exact, or its base call without SSID).
        val dest = p.msgDest.uppercase()
        // A destination without an SSID matches our SSID-bearing call, so "CALL" matches a list
        // entry "CALL-9". The matched list entry is what we reply from.
        val matchedCall = myCalls(ctx).firstOrNull { me -> me == dest || me.substringBefore('-') == dest }
        // Every non-ack message is offered to the topic feed.
        if (!p.isAck) captureTopic(ctx, p)
        // Anything not addressed to us goes no further.
        if (matchedCall == null) return
        if (p.isAck) {
            // Delivery confirmation for one of our pending messages.
            val id = p.msgBody.drop(3).trim()        // body after "ack"/"rej"
            synchronized(pending) { if (pending.remove(id) != null)
                updateMsgStatus(ctx, id, if (p.msgBody.startsWith("rej", true)) "rejected" else "acked") }
            return
        }
        // The key includes the message id, so the same text under a new id is stored again.
        val key = p.src.uppercase() + "|" + dest + "|" + p.msgBody + "|" + p.msgId
        val now = System.currentTimeMillis()
        val duplicate: Boolean
        synchronized(recentRx) {
            val last = recentRx[key]; recentRx[key] = now
            duplicate = last != null && now - last < DEDUP_MS
        }
        // Send the ACK first — the sender is waiting.  We then append to the
        // inbox only if NOT a duplicate (so each message appears once).
        if (p.msgId.isNotEmpty()) {
            // Each copy is acked, even a duplicate, since the sender may have missed our earlier
            // ack. Messages without an id get no ack.
            sendRaw(AprsFmt.buildAck(matchedCall, p.src, p.msgId))
        }
        if (duplicate) return
        addMessage(ctx, AprsMessage(now, p.src.uppercase(), dest, p.msgBody,
            outgoing = false, msgId = p.msgId, status = "rx"))
    }

    /** File a packet as a TOPIC-conversation line if its text contains one of
     *  the enabled topics' match terms (the topic text if set, else the tag),
     *  case-insensitively.  The text is the message body, or the comment when
     *  the body is blank.  View-only: no reply is sent. */
    private fun captureTopic(ctx: Context, p: AprsPacket) {
        // The comment is used only when the body is blank.
        val hay = p.msgBody.ifBlank { p.comment }
        if (hay.isBlank()) return
        val terms = enabledTopics(ctx).map { t -> topicText(ctx, t).ifBlank { t } }
            .filter { it.isNotBlank() }
        // A topic with its own text is matched only by that text, not by its tag.
        if (terms.none { hay.contains(it, ignoreCase = true) }) return
        val msg = AprsMessage(System.currentTimeMillis(), p.src.uppercase(),
            p.msgDest.uppercase(), hay, outgoing = false, msgId = p.msgId, status = "topic")
        synchronized(topicFeed) {
            // skip a line already in the feed from the same sender with the same text
            if (topicFeed.any { it.from == msg.from && it.body == msg.body }) return
            topicFeed.addLast(msg); while (topicFeed.size > MAX_MSGS) topicFeed.removeFirst()
        }
    }

    private fun sendRaw(line: String) {
        // Write errors are swallowed here. A broken connection surfaces through readLine in
        // runLoop. No line terminator is added, so each built line must carry its own.
        try { out?.write(line.toByteArray(Charsets.ISO_8859_1)); out?.flush() } catch (e: Throwable) {}
    }

    /** Beacon our own position now (uses the active server+callsign).  No-op
     *  if not connected — caller should ensure the service is started. */
    fun sendPosition(ctx: Context, lat: Double, lon: Double, tbl: Char, code: Char, comment: String) {
        // Nothing is queued: a beacon requested while not connected is dropped.
        if (stateText != "connected") { Log.w(TAG, "sendPosition skipped — state=$stateText"); return }
        val line = AprsFmt.buildPosition(config(ctx).callsign, lat, lon, tbl, code, comment)
        sendRaw(line)
        Log.i(TAG, "beacon TX: ${line.trim()}")
    }
}
