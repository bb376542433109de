package se.lornefen.darthvader

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Phone-call SIP accounts: the saved list kept in shared preferences, and its
 * registration with the native SIP stack (see [registerAll]).
 */
object SipStore {
    private const val PREFS = "sip"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** All saved SIP accounts (keys include label, protocol, user, pass, server, transport). */
    fun load(ctx: Context): List<Map<String, String>> {
        return try {
            // A missing key reads as an empty list, and any parse error also yields an empty list.
            val raw = prefs(ctx).getString("accounts", "[]") ?: "[]"
            val a = JSONArray(raw)
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                // Every value is read back as a string, whatever JSON type it was stored as.
                o.keys().asSequence().associateWith { k -> o.optString(k) }
            }
        } catch (_: Throwable) { emptyList() }
    }

    fun save(ctx: Context, list: List<Map<String, String>>) {
        val a = JSONArray()
        for (m in list) {
            val o = JSONObject()
            for ((k, v) in m) o.put(k, v)
            a.put(o)
        }
        // Overwrites the whole list; apply() persists asynchronously.
        prefs(ctx).edit().putString("accounts", a.toString()).apply()
    }

    /** Connection key of a SIP account — "Phone:<label>". */
    fun connKey(label: String) = "Phone:$label"

    /** Split "host[:port]" into host and optional numeric port. */
    private fun hostPort(server: String): Pair<String, Int?> {
        val s = server.trim()
        val i = s.lastIndexOf(':')
        // i > 0 keeps ":5060" as a host. "h:5061" gives ("h", 5061), while "h" or "h:abc" gives
        // the whole string and null.
        if (i > 0 && s.substring(i + 1).toIntOrNull() != null) {
            return s.substring(0, i) to s.substring(i + 1).toInt()
        }
        return s to null
    }

    /**
     * Register one SIP account with the native SIP stack. The AOR and the
     * registrar URI share the same host, port and transport parameter.
     */
    fun register(ctx: Context, a: Map<String, String>) {
        val label = a["label"].orEmpty()
        // The label is the key for every NativeCore call, so blank labels are never registered.
        if (label.isBlank()) return
        // Only SIP accounts are registered.
        if ((a["protocol"] ?: "SIP") != "SIP") return
        // Require a non-blank server host.
        val (host, port) = hostPort(a["server"].orEmpty())
        if (host.isBlank()) return
        val user = a["user"].orEmpty()
        val transport = (a["transport"] ?: "udp").lowercase()
        // The ;transport= URI param is only emitted for tcp/tls.
        val tp = when (transport) { "tcp", "tls" -> ";transport=$transport"; else -> "" }
        val target = if (port != null) "$host:$port" else host
        // With user "100", server "h:5061" and tls, the AOR is "sip:100@h:5061;transport=tls" and
        // the registrar is "sip:h:5061;transport=tls". With udp or any other transport, the
        // parameter is left out.
        val aor = "sip:$user@$target$tp"
        NativeCore.sipAddAccount(label, aor, "sip:$target$tp",
            user, a["pass"].orEmpty(), transport)
    }

    /** Register every saved account. */
    fun registerAll(ctx: Context) {
        for (a in load(ctx)) register(ctx, a)
    }

    fun unregister(label: String) {
        NativeCore.sipRemoveAccount(label)
    }

    /** Live registration state of an account; empty on error. */
    fun status(label: String): String =
        runCatching { NativeCore.sipAccountStatus(label) }.getOrDefault("")
}
