/*
 * Obtains AllStarLink auth tokens by posting JSON credentials over HTTP. clientId keeps one random
 * UUID in the "dv" shared preferences, and fetchAsl002 sends it with a fresh request id. Both
 * fetch methods go through postJson and return null for blank input, a failed status, a blank
 * token or any exception.
 */
package se.lornefen.darthvader

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/** Fetches AllStarLink app auth tokens. */
object AslAppAuth {
    fun clientId(ctx: Context): String {
        val p = ctx.getSharedPreferences("dv", Context.MODE_PRIVATE)
        val existing = p.getString("asl_app_client_id", null)
        // Only the first call generates an id; later calls reuse the stored one.
        if (existing != null) return existing
        val generated = UUID.randomUUID().toString()
        p.edit().putString("asl_app_client_id", generated).apply()
        return generated
    }

    // Returns the auth token from the app auth request endpoint, or null on failure
    fun fetchAsl002(user: String, pass: String, clientId: String): String? {
        return try {
            // This return leaves the function with null before any request is sent.
            if (user.isBlank() || pass.isBlank()) return null
            val req = JSONObject()
                .put("username", user)
                .put("password", pass)
                .put("client-id", clientId)
                .put("request-id", UUID.randomUUID().toString().take(32))
            val res = JSONObject(postJson("https://api.allstarlink.org/v1/appauth/request", req))
            // optBoolean gives false when "status" is missing, so that counts as failure.
            if (!res.optBoolean("status")) return null
            res.optString("auth-token").ifBlank { null }
        } catch (_: Exception) { null }
    }

    // Returns the token from the legacy endpoint, or null on failure
    fun fetchLegacy(user: String, pass: String): String? {
        return try {
            if (user.isBlank() || pass.isBlank()) return null
            val req = JSONObject()
                .put("username", user)
                .put("password", pass)
            val res = JSONObject(postJson("https://allstarlink.org/api/v2/auth-wt-legacy.php", req))
            // Missing fields read as "" and 0, so both checks fail and null is returned.
            if (res.optString("status") != "OK" || res.optInt("auth") != 1) return null
            res.optString("token").ifBlank { null }
        } catch (_: Exception) { null }
    }

    // Non-2xx responses return the error body when one is available
    private fun postJson(url: String, body: JSONObject): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = conn.responseCode
        val text = if (code in 200..299) conn.inputStream.bufferedReader().use { it.readText() }
        else (conn.errorStream ?: conn.inputStream).bufferedReader().use { it.readText() }
        conn.disconnect()
        return text
    }
}
