/*
 * Keeps an in-memory cache of AllStar node display names and "ip:port" strings, and layers
 * per-node IP overrides kept as a JSON object in shared preferences. resolve blocks on an HTTP
 * lookup and fills both maps, so nameFor and ipFor return empty fetched values until it has run.
 * ipFor merges an override with the fetched port.
 */
package se.lornefen.darthvader

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory AllStar node name/IP cache. Names come from stats.user_node.callsign
 * plus stats.user_node.server.Location, IPs from node.ipaddr + port, fetched
 * from stats.allstarlink.org for missing entries. Also supports a per-node IP
 * override set from the UI.
 */
object AllStarDb {
    /**
     * An empty string marks a node that was already tried, so resolve will not fetch it again.
     */
    private val names = ConcurrentHashMap<String, String>()
    private val ips = ConcurrentHashMap<String, String>()

    fun nameFor(node: String): String = names[node] ?: ""

    // Per-node IP override: { "<node>": "ip[:port]" } in persisted prefs.
    private fun overrides(ctx: Context): JSONObject =
        runCatching { JSONObject(ctx.getSharedPreferences("allstar", Context.MODE_PRIVATE).getString("node_ip_overrides", "{}") ?: "{}") }
            .getOrElse { JSONObject() }
    fun ipOverride(ctx: Context, node: String): String = overrides(ctx).optString(node).trim()
    fun setIpOverride(ctx: Context, node: String, ipOrEmpty: String) {
        val o = overrides(ctx)
        // A blank value removes the entry, so ipFor falls back to the fetched address.
        if (ipOrEmpty.isBlank()) o.remove(node) else o.put(node, ipOrEmpty.trim())
        ctx.getSharedPreferences("allstar", Context.MODE_PRIVATE).edit()
            .putString("node_ip_overrides", o.toString()).apply()
    }

    /** Effective IP:port for a node: a user override wins, else the fetched value. */
    fun ipFor(ctx: Context, node: String): String {
        val fetched = ips[node] ?: ""
        val ov = ipOverride(ctx, node)
        if (ov.isEmpty()) return fetched
        val host = ov.substringBefore(':')
        var port = ov.substringAfter(':', "")
        if (port.isBlank()) port = if (fetched.contains(':')) fetched.substringAfter(':') else "4569"
        return "$host:$port"
    }

    fun resolve(node: String) {
        // Rejects blank, non-numeric and non-positive node numbers without touching either map.
        if (node.isBlank() || node.toIntOrNull() == null || node.toInt() <= 0) return
        if (names.containsKey(node) && ips.containsKey(node)) return
        try {
            val conn = URL("https://stats.allstarlink.org/api/stats/$node").openConnection() as HttpURLConnection
            conn.connectTimeout = 8000; conn.readTimeout = 8000
            conn.setRequestProperty("User-Agent", "darthvader/0.1.0")
            val json = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val root = JSONObject(json)
            val stats = root.optJSONObject("stats")
            val userNode = stats?.optJSONObject("user_node")
            val callsign = (userNode?.optString("callsign") ?: "").trim()
            val location = (userNode?.optJSONObject("server")?.optString("Location") ?: "").trim()
            // Gives "CALL · Location", the callsign alone when there is no location, or empty when
            // there is no callsign.
            names[node] = if (callsign.isEmpty()) "" else if (location.isEmpty()) callsign else "$callsign · $location"
            val n = root.optJSONObject("node")
            val ip = (n?.optString("ipaddr") ?: "").trim()
            // A missing port or a port of 0 falls back to 4569.
            val port = n?.optInt("port", 4569)?.takeIf { it != 0 } ?: 4569
            ips[node] = if (ip.isEmpty()) "" else "$ip:$port"
        } catch (_: Exception) {
            // On failure, values already cached are kept, and the node is marked so later resolve
            // calls return early.
            names.putIfAbsent(node, ""); ips.putIfAbsent(node, "")
        }
    }
}
