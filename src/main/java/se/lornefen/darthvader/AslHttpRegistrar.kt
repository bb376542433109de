package se.lornefen.darthvader

import kotlin.concurrent.thread
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Self-register with the AllStarLink registration server over HTTPS.
 *  POSTs the JSON {node,passwd} to [host]; a reply containing "successfully registered" reports the
 *  public IP and port via [onRegistered], and the next attempt follows the server's refresh value
 *  (default 60 s). Failures are reported via [onFailed] and retried after 30 s. */
class AslHttpRegistrar(
    private val node: String,
    private val secret: String,
    private val host: String = "register.allstarlink.org",
    private val port: Int = 443,
    private val iaxPort: Int = 0,
    private val onRegistered: (ip: String, port: Int) -> Unit,
    private val onFailed: (msg: String) -> Unit,
) {
    @Volatile private var running = false
    private var worker: Thread? = null

    fun start() {
        if (running) return
        running = true
        worker = thread(isDaemon = true, name = "asl-httpreg") {
            while (running) {
                val interval = sendOnce()
                var waited = 0
                // Sleeps in 500 ms steps so a stop() during the wait ends the loop within half a
                // second; a 60 s refresh means up to 120 naps.
                while (running && waited < interval * 1000) { Thread.sleep(500); waited += 500 }
            }
        }
    }

    fun stop() { running = false }

    /**
     * Returns the seconds until the next attempt: 60 with no request when node or host is blank,
     * the server refresh on success, and 30 after a rejection or any exception.
     */
    private fun sendOnce(): Int = if (node.isBlank() || host.isBlank()) 60 else try {
        val nodes = JSONObject().put(node, JSONObject().put("node", node).put("passwd", secret).put("remote", 0))
        val body = JSONObject().put("data", JSONObject().put("nodes", nodes))
        if (iaxPort != 0) body.put("port", iaxPort)
        // Port 0 or 443 gives a URL with no explicit port.
        val url = if (port != 0 && port != 443) "https://$host:$port/" else "https://$host/"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; connectTimeout = 8000; readTimeout = 8000
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val resp = conn.inputStream.bufferedReader().use { it.readText() }
        conn.disconnect()
        if (resp.contains("successfully registered")) {
            // Success is a plain substring match, so a reply that is not valid JSON still reports
            // success, with "" for the IP and 0 for the port.
            val r = runCatching { JSONObject(resp) }.getOrDefault(JSONObject())
            onRegistered(r.optString("ipaddr"), r.optInt("port"))
            // Keeps a zero or negative refresh from looping with no pause.
            r.optInt("refresh", 60).coerceAtLeast(1)
        } else { onFailed("registration not accepted"); 30 }
    } catch (e: Exception) { onFailed(e.message ?: "error"); 30 }
}
