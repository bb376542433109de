package se.lornefen.darthvader.servers

import java.io.Closeable
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands for the app's account server (its PHP API under /auth/), which cannot be reached here.
 * Plain HTTP/1.1 on 127.0.0.1, ephemeral port (a socket, as the JDK's HttpServer would rename the
 * Set-Cookie header); [baseUrl] is what the app saves as its base URL. login.php takes
 * {callsign, password} and sets a session cookie for the one known account (else 401 with an
 * error); apikey.php {action: generate} gives a key for that session. The data calls need
 * X-Api-Key and X-Callsign: aprs_settings.php (GET, POST action set; GET also lists aprs_routes),
 * aprs_routes.php (POST action set; more than 16 routes are refused), aprs_send.php (kept in
 * [sent]), aprs_inbox.php and positions.php (the JSON arrays [inbox] and [positions] that a test
 * fills). Closes itself after [lifetimeMs].
 */
class AccountServer(private val callsign: String, private val password: String, lifetimeMs: Long = 120_000) : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val baseUrl = "http://${server.inetAddress.hostAddress}:${server.localPort}"
    val settings = JSONObject()
    val sent = JSONArray()
    val inbox = JSONArray()
    val positions = JSONArray()
    private var routes = JSONArray()
    private val session = UUID.randomUUID().toString()
    private val key = UUID.randomUUID().toString()

    init {
        thread(isDaemon = true, name = "account-standin") {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    s.use {
                        val inp = s.getInputStream()
                        val (method, target) = line(inp).split(' ')
                        val h = generateSequence { line(inp).takeIf { it.isNotEmpty() } }
                            .associate { it.substringBefore(':').lowercase() to it.substringAfter(':').trim() }
                        val body = String(inp.readNBytes(h["content-length"]?.toInt() ?: 0), Charsets.UTF_8)
                        val (code, json) = handle(method, target.removePrefix("/auth/"), h, body)
                        val b = json.toString().toByteArray(Charsets.UTF_8)
                        val cookie = if (target.endsWith("login.php") && code == 200) "Set-Cookie: PHPSESSID=$session; path=/\r\n" else ""
                        s.getOutputStream().write(("HTTP/1.1 $code X\r\nContent-Type: application/json\r\n$cookie" +
                            "Content-Length: ${b.size}\r\nConnection: close\r\n\r\n").toByteArray() + b)
                    }
                }
            }
        }
        thread(isDaemon = true) { Thread.sleep(lifetimeMs); close() }
    }

    private fun line(inp: InputStream): String = buildString {
        while (true) { val c = inp.read(); if (c < 0 || c == '\n'.code) break; append(c.toChar()) }
    }.trimEnd('\r')

    @Synchronized private fun handle(method: String, call: String, h: Map<String, String>, text: String): Pair<Int, Any> {
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        fun err(code: Int, msg: String) = code to JSONObject().put("error", msg)
        val ok = 200 to JSONObject().put("ok", true)
        return when {
            call == "login.php" ->
                if (body.optString("callsign") == callsign && body.optString("password") == password) ok
                else err(401, "invalid callsign or password")
            call == "apikey.php" ->
                if (h["cookie"] == "PHPSESSID=$session" && body.optString("action") == "generate") 200 to JSONObject().put("apikey", key)
                else err(401, "not logged in")
            h["x-api-key"] != key || h["x-callsign"] != callsign -> err(401, "bad api key")
            call == "aprs_settings.php" -> {
                if (method == "POST") body.keys().forEach { if (it != "action") settings.put(it, body.get(it)) }
                200 to JSONObject(settings.toString()).put("aprs_routes", routes)
            }
            call == "aprs_routes.php" -> body.getJSONArray("routes").let {
                if (it.length() > 16) err(400, "at most 16 routes") else { routes = it; ok }
            }
            call == "aprs_send.php" -> { sent.put(body); ok }
            call == "aprs_inbox.php" -> 200 to JSONObject().put("messages", inbox)
            call == "positions.php" -> 200 to positions
            else -> err(404, "no such call")
        }
    }

    override fun close() = server.close()
}
