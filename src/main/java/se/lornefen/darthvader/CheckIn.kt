package se.lornefen.darthvader

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Lightweight check-in.
 *
 * Posts the callsign, version and platform to the check-in endpoint
 * and reads back an update hint.
 */
object CheckIn {
    const val DEFAULT_URL = "https://checkin.example/dv/checkin.php"

    /** App version reported in check-ins. */
    fun version(): String = "0.1.0-85902bbb"

    /** android-<arch>, derived from the primary ABI. */
    fun platform(): String {
        // An empty ABI list is reported as arm64.
        val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a"
        val arch = when {
            abi.startsWith("arm64") -> "arm64"
            abi.startsWith("armeabi") -> "arm"
            abi == "x86_64" -> "x86_64"
            // 32-bit x86 is reported as "i386"; unlisted ABIs pass through unchanged, e.g. "mips"
            // gives "android-mips".
            abi == "x86" -> "i386"
            else -> abi
        }
        return "android-$arch"
    }

    /** Persisted callsign. Empty if unset. */
    fun savedCallsign(ctx: Context): String =
        ctx.getSharedPreferences("general", Context.MODE_PRIVATE)
            .getString("callsign", "")?.trim() ?: ""

    fun setCallsign(ctx: Context, call: String) {
        ctx.getSharedPreferences("general", Context.MODE_PRIVATE)
            .edit().putString("callsign", call.trim().uppercase()).apply()
    }

    /** Callsign to associate with check-ins: the user-entered
     *  callsign if set, else the install's first callsign identity,
     *  uppercased and cut at the first '-', '/' or ' '. */
    fun callsign(ctx: Context): String {
        val saved = savedCallsign(ctx).ifEmpty { firstIdentityCallsign(ctx) }
        // Keeps only the part before the first separator, e.g. "abc-9" gives "ABC"; a leading
        // separator leaves an empty string, and run then skips the check-in.
        return saved.uppercase().split('-', '/', ' ').firstOrNull().orEmpty()
    }

    /** First callsign identity saved in the device's Identity store,
     *  else that store's plain "callsign" entry. */
    private fun firstIdentityCallsign(ctx: Context): String {
        val prefs = ctx.getSharedPreferences("identity", Context.MODE_PRIVATE)
        // Unparseable identity JSON yields an empty string rather than an error.
        return try {
            val arr = org.json.JSONArray(prefs.getString("identities", "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                val c = arr.getJSONObject(i).optString("callsign").trim()
                // Identities with a blank callsign are skipped.
                if (c.isNotEmpty()) return c
            }
            prefs.getString("callsign", "")?.trim() ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    fun enabled(ctx: Context): Boolean = true

    /** Runs the check-in. Synchronous — call off the UI thread.
     *  Returns an UpdateInfo when a different version is advertised,
     *  else null. */
    fun run(ctx: Context): UpdateInfo? {
        if (!enabled(ctx)) return null
        val call = callsign(ctx)
        if (call.isEmpty()) return null // nothing to check in as
        val prefs = ctx.getSharedPreferences("general", Context.MODE_PRIVATE)
        // A missing or blank override falls back to DEFAULT_URL.
        val url = prefs.getString("checkin_url", DEFAULT_URL)?.takeIf { it.isNotBlank() } ?: DEFAULT_URL
        return try {
            val body = JSONObject()
                .put("callsign", call)
                .put("version", version())
                .put("platform", platform())
                .toString()
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 8000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("User-Agent", "darthvader/0.1.0")
            }
            conn.outputStream.use { it.write(body.toByteArray()) }
            // An HTTP error status throws here, and the catch below turns it into null.
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val j = JSONObject(text)
            val latestVersion = j.optString("latest_version")
            val latestUrl = j.optString("latest_url")
            // Any difference from the running version counts, not only a newer one; latestUrl may
            // be empty.
            if (latestVersion.isNotBlank() && latestVersion != version()) {
                UpdateInfo(latestVersion, latestUrl)
            } else {
                null
            }
        } catch (e: Exception) {
            null // silent on any failure
        }
    }
}
