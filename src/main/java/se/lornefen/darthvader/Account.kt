/*
 * Account keeps the server base URL, callsign and API key in private SharedPreferences and makes
 * every call to the server's auth/ endpoints through one helper, http. That helper builds the URL
 * from the stored base, adds the key and callsign headers when asked, and turns request errors
 * into a Resp result rather than letting them escape. loginAndProvision has to succeed before the
 * keyed calls work: it stores the callsign, trades the password for a session cookie, then trades
 * that cookie for a key. Read calls parse JSON into data classes and fall back to null or an empty
 * list when a request or parse fails.
 */
package se.lornefen.darthvader

import android.content.Context
import android.content.SharedPreferences
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Account / server client.
 *
 * Base URL, callsign and API key are kept in SharedPreferences.
 *
 * Auth model: POST auth/login.php {callsign,password} -> session
 * cookie; then POST auth/apikey.php {action:generate} -> apikey (body var
 * `apikey`, or `key`). All data calls then use header X-Api-Key (+ X-Callsign).
 */
object Account {
    const val DEFAULT_BASE_URL = ""

    /**
     * code is the HTTP status, or 0 when no base URL is set and -1 when the URL or request failed;
     * in those two cases body holds an error text. cookie is the name=value part of the first
     * Set-Cookie header.
     */
    private data class Resp(val code: Int, val body: String, val cookie: String?)

    private const val PREFS = "account"
    private fun p(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun baseUrl(ctx: Context): String =
        (p(ctx).getString("base_url", DEFAULT_BASE_URL) ?: "").trim().trimEnd('/')
    fun setBaseUrl(ctx: Context, u: String) =
        p(ctx).edit().putString("base_url", u.trim().trimEnd('/')).apply()

    /**
     * Uppercased and trimmed on read as well as on write, so a value stored another way still
     * comes back normalised.
     */
    fun callsign(ctx: Context): String = p(ctx).getString("callsign", "")?.uppercase()?.trim() ?: ""
    fun setCallsign(ctx: Context, c: String) =
        p(ctx).edit().putString("callsign", c.uppercase().trim()).apply()

    fun apiKey(ctx: Context): String = p(ctx).getString("api_key", "") ?: ""
    private fun setApiKey(ctx: Context, k: String) = p(ctx).edit().putString("api_key", k).apply()

    /**
     * Only checks that the stored values are non-blank; the server is not asked whether the key is
     * still valid.
     */
    fun loggedIn(ctx: Context): Boolean =
        baseUrl(ctx).isNotBlank() && callsign(ctx).isNotBlank() && apiKey(ctx).isNotBlank()

    /**
     * Only the key is removed, so base URL and callsign stay filled in for the next login while
     * loggedIn turns false.
     */
    fun logout(ctx: Context) { p(ctx).edit().remove("api_key").apply() }

    // ---- HTTP ----
    private fun http(ctx: Context, path: String, method: String, jsonBody: JSONObject?,
                     withKey: Boolean, cookie: String? = null): Resp {
        val base = baseUrl(ctx)
        // Code 0 keeps a missing base URL apart from the -1 used for other failures.
        if (base.isBlank()) return Resp(0, "no base url", null)
        // A base URL without a scheme fails here, as a failure result and not a crash.
        val u = try { URL("$base/auth/$path") } catch (e: Exception) { return Resp(-1, e.message ?: "error", null) }
        val c = (u.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            if (withKey) {
                // Key and callsign are read from preferences on each request, so a newly
                // provisioned key is used at once.
                setRequestProperty("X-Api-Key", apiKey(ctx))
                setRequestProperty("X-Callsign", callsign(ctx))
            }
            if (cookie != null) setRequestProperty("Cookie", cookie)
            // Output mode is turned on only when there is a body, so GET requests send none.
            if (jsonBody != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }
        return try {
            if (jsonBody != null) {
                c.outputStream.use { it.write(jsonBody.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            // Error statuses are read from errorStream; if that is null the inputStream is tried,
            // and if that throws the catch below returns -1.
            val stream = if (code in 200..299) c.inputStream else (c.errorStream ?: c.inputStream)
            val body = BufferedReader(InputStreamReader(stream)).use { it.readText() }
            // Attributes after the first ';' are dropped, so "SESSION=abc; path=/" becomes
            // "SESSION=abc", ready to send back as a Cookie header.
            val setCookie = c.headerFields["Set-Cookie"]?.firstOrNull()?.substringBefore(';')
            Resp(code, body, setCookie)
        } catch (e: Exception) {
            Resp(-1, e.message ?: "error", null)
        } finally {
            // Runs on both success and failure, so every connection is released.
            c.disconnect()
        }
    }

    /** login + provision api key. Returns true on success. */
    fun loginAndProvision(ctx: Context, call: String, password: String): Boolean {
        // The callsign is saved before the login request, so it stays stored even when login
        // fails.
        setCallsign(ctx, call)
        val login = http(ctx, "login.php", "POST",
            JSONObject().put("callsign", call.uppercase().trim()).put("password", password), false)
        // A 2xx reply without a cookie also counts as failure, because the key request is
        // authenticated only by that session cookie.
        if (login.code !in 200..299 || login.cookie == null) return false
        val gen = http(ctx, "apikey.php", "POST",
            JSONObject().put("action", "generate"), false, login.cookie)
        if (gen.code !in 200..299) return false
        // "apikey" is taken first and "key" only when that is blank; a body that is not JSON gives
        // "" and so a false result.
        val key = runCatching { JSONObject(gen.body).optString("apikey").ifBlank { JSONObject(gen.body).optString("key") } }
            .getOrDefault("")
        if (key.isBlank()) return false
        setApiKey(ctx, key)
        return true
    }

    // ---- settings ----
    fun getSettings(ctx: Context): AprsAccountSettings? {
        val r = http(ctx, "aprs_settings.php", "GET", null, true)
        if (r.code !in 200..299) return null
        return runCatching {
            val o = JSONObject(r.body)
            // Missing fields take defaults: 0.0 coordinates, symbol "/>", 20 minutes. aprs_beacon
            // is taken as a JSON boolean, or as true when it is the integer 1.
            AprsAccountSettings(
                latitude = o.optDouble("latitude", 0.0),
                longitude = o.optDouble("longitude", 0.0),
                symbol = o.optString("aprs_symbol", "/>"),
                beaconSsid = o.optString("aprs_beacon_ssid", ""),
                comment = o.optString("aprs_comment", ""),
                beacon = o.optBoolean("aprs_beacon", o.optInt("aprs_beacon", 0) == 1),
                beaconMin = o.optInt("aprs_beacon_min", 20)
            )
        }.getOrNull()
    }

    @Throws(JSONException::class)
    fun setSettings(ctx: Context, s: AprsAccountSettings): Boolean {
        // The beacon flag is sent as 1 or 0, the integer form the reader also accepts.
        val r = http(ctx, "aprs_settings.php", "POST", JSONObject()
            .put("action", "set")
            .put("latitude", s.latitude)
            .put("longitude", s.longitude)
            .put("aprs_symbol", s.symbol)
            .put("aprs_beacon_ssid", s.beaconSsid)
            .put("aprs_comment", s.comment)
            .put("aprs_beacon", if (s.beacon) 1 else 0)
            .put("aprs_beacon_min", s.beaconMin), true)
        return r.code in 200..299
    }

    // ---- messages ----
    @Throws(JSONException::class)
    fun sendMessage(ctx: Context, dest: String, text: String, ssid: String? = null): Boolean {
        val r = http(ctx, "aprs_send.php", "POST",
            JSONObject().put("dest", dest.uppercase().trim()).put("text", text).apply {
                // ssid is added only when non-blank, so the server sees no ssid key rather than an
                // empty one.
                if (!ssid.isNullOrBlank()) put("ssid", ssid)
            }, true)
        return r.code in 200..299
    }

    fun inbox(ctx: Context): List<ApiMessage> {
        val r = http(ctx, "aprs_inbox.php", "GET", null, true)
        if (r.code !in 200..299) return emptyList()
        return runCatching {
            val arr = jsonArrayOf(r.body)
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                // Missing fields become "" or 0 through the opt getters.
                ApiMessage(o.optLong("ts"), o.optString("src"), o.optString("dest"),
                    o.optString("text"), o.optString("msg_id"), o.optString("dir"),
                    o.optString("client_msg_id"), o.optString("ack_status"), o.optLong("ack_ts"))
            }
        }.getOrDefault(emptyList())
    }

    // ---- positions / heard ----
    fun positions(ctx: Context): List<ApiPosition> {
        val r = http(ctx, "positions.php", "GET", null, true)
        if (r.code !in 200..299) return emptyList()
        return runCatching {
            val arr = jsonArrayOf(r.body)
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                // Missing lat, lon or alt come back as NaN from optDouble, not 0.0, so callers
                // must check before using them as coordinates.
                ApiPosition(o.optString("callsign"), o.optDouble("lat"), o.optDouble("lon"),
                    o.optDouble("alt"), o.optInt("course"), o.optInt("speed"),
                    o.optLong("ts"), o.optString("dmrid"), o.optString("src"))
            }
        }.getOrDefault(emptyList())
    }

    // ---- digipeater routes ----
    fun routes(ctx: Context): List<ApiRoute> {
        // Routes are read from the settings endpoint's aprs_routes array but written through
        // aprs_routes.php.
        val r = http(ctx, "aprs_settings.php", "GET", null, true)
        if (r.code !in 200..299) return emptyList()
        return runCatching {
            val arr = JSONObject(r.body).optJSONArray("aprs_routes") ?: JSONArray()
            (0 until arr.length()).map { val o = arr.getJSONObject(it)
                ApiRoute(o.optString("node"), o.optString("ssid"), o.optString("dmrid")) }
        }.getOrDefault(emptyList())
    }

    @Throws(JSONException::class)
    fun setRoutes(ctx: Context, list: List<ApiRoute>): Boolean {
        val arr = JSONArray()
        // At most the first 16 routes are sent; any beyond that are dropped without notice.
        list.take(16).forEach {
            arr.put(JSONObject().put("node", it.node).put("ssid", it.ssid).put("dmrid", it.dmrid))
        }
        val r = http(ctx, "aprs_routes.php", "POST",
            JSONObject().put("action", "set").put("routes", arr), true)
        return r.code in 200..299
    }

    /** Tolerant JSON-array parser: accepts a bare array, {data:[…]}, {rows:[…]}, {messages:[…]}. */
    private fun jsonArrayOf(body: String): JSONArray {
        return runCatching {
            val trimmed = body.trim()
            // A bare array is detected by a leading '[' after trimming; any parse failure returns
            // an empty array, so callers get an empty list rather than an exception.
            if (trimmed.startsWith("[")) JSONArray(trimmed)
            else {
                val o = JSONObject(trimmed)
                o.optJSONArray("data") ?: o.optJSONArray("rows")
                    ?: o.optJSONArray("messages") ?: JSONArray()
            }
        }.getOrDefault(JSONArray())
    }
}
