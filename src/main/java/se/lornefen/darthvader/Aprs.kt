/*
 * Stores APRS settings in the "aprs" preferences and turns them into DMR data SMS sends through
 * NativeCore.dmrSmsSend. Both beacon and sendMessage follow the same path: they reload the config,
 * pick a send peer with resolveDmrSendPeer, find that peer's server entry in the JSON list in the
 * "dmr" preferences, find an identity in the "identity" preferences, choose a timeslot and then
 * send. A beacon position comes either from the newest last-known fix or from the stored lat/lon.
 * Each check that fails returns a status string instead of sending.
 */
package se.lornefen.darthvader

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat

/**
 * DMR-embedded APRS: positions and messages are sent as DMR data SMS
 * to a chosen talkgroup on the chosen DMR server.
 *
 * Message format: "LAT=59.23456,LON=18.04567 [comment]" for
 * positions, "CALL message" for APRS messages.
 */
object Aprs {
    /**
     * A lambda rather than a stored value, so it fetches the preferences for whichever Context is
     * passed and holds no Context itself.
     */
    private val prefs = { c: Context -> c.getSharedPreferences("aprs", Context.MODE_PRIVATE) }

    // APRS symbol codes with their names.
    val SYMBOLS = listOf(
        ">" to "Car", "-" to "House", "k" to "Truck", "b" to "Bicycle",
        "[" to "Runner", "R" to "Recreational vehicle", "U" to "Bus", "'" to "Aircraft",
    )

    /**
     * The defaults cover keys that were never saved: disabled, GPS on, symbol "/" and ">", slot 2,
     * a 20-minute interval, "etsi" format and message TG 240999. The coordinates are read back
     * from Floats, so they carry only float precision.
     */
    fun load(ctx: Context): AprsConfig {
        val p = prefs(ctx)
        return AprsConfig(
            enabled = p.getBoolean("enabled", false),
            useGps = p.getBoolean("useGps", true),
            lat = p.getFloat("lat", 0f).toDouble(),
            lon = p.getFloat("lon", 0f).toDouble(),
            symTable = p.getString("symTable", "/") ?: "/",
            symCode = p.getString("symCode", ">") ?: ">",
            comment = p.getString("comment", "") ?: "",
            tg = p.getLong("tg", 0L),
            pc = p.getBoolean("pc", false),
            peer = p.getString("peer", "") ?: "",
            slot = p.getInt("slot", 2),
            intervalMin = p.getInt("intervalMin", 20),
            format = p.getString("format", "etsi") ?: "etsi",
            msgTg = p.getLong("msgTg", 240999L),
        )
    }

    /**
     * The keys must match those in load. Coordinates are narrowed to Float, so after a save and
     * reload the last decimals can differ. apply() writes asynchronously.
     */
    fun save(ctx: Context, c: AprsConfig) {
        prefs(ctx).edit()
            .putBoolean("enabled", c.enabled)
            .putBoolean("useGps", c.useGps)
            .putFloat("lat", c.lat.toFloat())
            .putFloat("lon", c.lon.toFloat())
            .putString("symTable", c.symTable)
            .putString("symCode", c.symCode)
            .putString("comment", c.comment)
            .putLong("tg", c.tg)
            .putBoolean("pc", c.pc)
            .putString("peer", c.peer)
            .putInt("slot", c.slot)
            .putInt("intervalMin", c.intervalMin)
            .putString("format", c.format)
            .putLong("msgTg", c.msgTg)
            .apply()
    }

    /**
     * Either fine or coarse permission is enough, so a coarse-only grant still lets lastFix query
     * both providers.
     */
    fun hasLocationPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Last known location (lat, lon), or null. Needs a permission first (see [hasLocationPermission]). */
    @SuppressLint("MissingPermission")
    fun lastFix(ctx: Context): Pair<Double, Double>? {
        if (!hasLocationPermission(ctx)) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return try {
            // Providers with no last fix are dropped, and the fix with the larger time wins. Any
            // Throwable from the location calls turns into null.
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { lm.getLastKnownLocation(it) }
                .maxByOrNull { it.time }?.let { it.latitude to it.longitude }
        } catch (_: Throwable) { null }
    }

    fun positionString(c: AprsConfig, lat: Double, lon: Double): String {
        // Locale.US keeps the decimal separator a dot in any device locale. For example, 59.234561
        // and 18.0456789 with the comment "hi" give "LAT=59.23456,LON=18.04568 hi".
        val latS = String.format(java.util.Locale.US, "LAT=%.5f", lat)
        val lonS = String.format(java.util.Locale.US, "LON=%.5f", lon)
        return "$latS,$lonS" + if (c.comment.isBlank()) "" else " ${c.comment}"
    }

    /** Sends one position beacon now. Returns a human status message. */
    fun beacon(ctx: Context): String {
        val c = load(ctx)
        if (c.tg == 0L) return "APRS: set a target TG/ID"
        val peer = resolveDmrSendPeer(c.peer)
        if (peer.isBlank()) return "APRS: no DMR server online — connect one on the DMR screen"
        // With GPS on, a missing fix ends the call. With GPS off, the position 0,0 counts as unset
        // and is never sent.
        val (lat, lon) = if (c.useGps) lastFix(ctx) ?: return "APRS: no GPS fix yet"
        else if (c.lat == 0.0 && c.lon == 0.0) return "APRS: set lat/lon"
        else c.lat to c.lon
        val dmr = ctx.getSharedPreferences("dmr", Context.MODE_PRIVATE)
        val ident = ctx.getSharedPreferences("identity", Context.MODE_PRIVATE)
        // The server is matched by a label equal to the peer. If none matches, the identity falls
        // back to the first one stored and the slot becomes 2.
        val server = loadServers(dmr).firstOrNull { it["label"] == peer }
        val idEntry = loadIds(ident).firstOrNull { it["label"] == server?.get("identity") }
            ?: loadIds(ident).firstOrNull() ?: emptyMap()
        val dmrId = idEntry["dmrId"]?.toLongOrNull() ?: 0L
        if (dmrId == 0L) return "APRS: set your DMR ID (identity)"
        // Only a server flagged duplex "true" uses the configured slot. All others send on TS2.
        val slot = if (server?.get("duplex") == "true") c.slot else 2
        NativeCore.dmrSmsSend(peer, dmrId, c.tg, slot, c.pc, positionString(c, lat, lon), c.format)
        return "APRS beacon sent to ${c.tg} via $peer (${c.format}, TS$slot)"
    }

    /** Sends an APRS message to a callsign on the message TG. Returns a status message. */
    fun sendMessage(ctx: Context, toCall: String, msg: String): String {
        val c = load(ctx)
        // The callsign is uppercased and trimmed. For example, " sm0abc " with "hello" sends the
        // payload "SM0ABC hello" as a group send, because pc is fixed to false here.
        val to = toCall.uppercase().trim()
        if (c.msgTg == 0L) return "Set the APRS message TG in Settings → DMR APRS"
        if (to.isEmpty() || msg.isBlank()) return "Enter a callsign and a message"
        val peer = resolveDmrSendPeer(c.peer)
        if (peer.isBlank()) return "No DMR server online — connect one on the DMR screen"
        val dmr = ctx.getSharedPreferences("dmr", Context.MODE_PRIVATE)
        val ident = ctx.getSharedPreferences("identity", Context.MODE_PRIVATE)
        val server = loadServers(dmr).firstOrNull { it["label"] == peer }
        val idEntry = loadIds(ident).firstOrNull { it["label"] == server?.get("identity") }
            ?: loadIds(ident).firstOrNull() ?: emptyMap()
        val dmrId = idEntry["dmrId"]?.toLongOrNull() ?: 0L
        if (dmrId == 0L) return "Set your DMR ID (identity) first"
        val slot = if (server?.get("duplex") == "true") c.slot else 2
        NativeCore.dmrSmsSend(peer, dmrId, c.msgTg, slot, false, "$to $msg", c.format)
        return "Sent to $to via TG ${c.msgTg}"
    }

    private fun loadServers(p: android.content.SharedPreferences) = jsonList(p.getString("peers", "[]"))

    /**
     * When no identities list exists, this falls back to the single callsign/dmrId keys, with
     * essid defaulting to "00". If both of those keys are blank, it returns an empty list.
     */
    internal fun loadIds(p: android.content.SharedPreferences): List<Map<String, String>> {
        val list = jsonList(p.getString("identities", "[]"))
        if (list.isNotEmpty()) return list
        val cs = p.getString("callsign", "") ?: ""
        val id = p.getString("dmrId", "") ?: ""
        if (cs.isBlank() && id.isBlank()) return emptyList()
        return listOf(mapOf("label" to cs, "callsign" to cs, "dmrId" to id,
            "essid" to (p.getString("essid", "00") ?: "00")))
    }

    /**
     * Each object becomes a string map through optString. Any parse failure, including one bad
     * element, gives an empty list for the whole array.
     */
    private fun jsonList(s: String?): List<Map<String, String>> = runCatching {
        val arr = org.json.JSONArray(s ?: "[]")
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            o.keys().asSequence().associateWith { k -> o.optString(k) }
        }
    }.getOrDefault(emptyList())
}
