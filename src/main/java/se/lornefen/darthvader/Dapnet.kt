/*
 * Stores the settings for a DAPNET pager link in shared preferences, runs a background socket
 * client that logs in as a transmitter and records received pages, and posts outgoing calls to the
 * DAPNET HTTP API. config reads the stored values on each call, so start, each reconnect pass and
 * send pick up the latest save. start spawns a daemon worker that repeats runLoop, while stop and
 * onNetworkChanged close the shared socket to break its blocking read. Received pages go into a
 * capped deque guarded by its own lock, and stateText and lastSend are volatile status strings for
 * other threads to read.
 */
package se.lornefen.darthvader

import android.content.Context
import android.util.Base64
import androidx.core.content.edit
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object Dapnet {
    data class Config(
        val enabled: Boolean,
        val host: String,
        val port: Int,
        val txName: String,
        val authKey: String,
        val user: String,
        val pass: String,
        val apiHost: String
    )

    private const val PREFS = "pocsag"
    private const val LOGIN_VER = "0.1.0"
    private const val LOGIN_SW = "darthvader"

    fun config(ctx: Context): Config {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The server value is stored as "host:port"; for example "a.b:1234" gives host "a.b" and
        // port 1234, while "a.b" alone leaves the port at 0.
        val server = (sp.getString("server", "") ?: "").split(":")
        val api = (sp.getString("apiHost", "hampager.de") ?: "").ifBlank { "hampager.de" }
        return Config(
            enabled = sp.getBoolean("enabled", false),
            host = server.getOrElse(0) { "" },
            port = server.getOrElse(1) { "" }.toIntOrNull() ?: 0,
            txName = sp.getString("txName", "") ?: "",
            authKey = sp.getString("authKey", "") ?: "",
            user = sp.getString("user", "") ?: "",
            pass = sp.getString("pass", "") ?: "",
            apiHost = api
        )
    }

    /**
     * Only arguments that are not null are written, so callers can update a single field and leave
     * the others as they are.
     */
    fun save(
        ctx: Context,
        enabled: Boolean? = null,
        server: String? = null,
        txName: String? = null,
        authKey: String? = null,
        user: String? = null,
        pass: String? = null,
        apiHost: String? = null
    ) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            enabled?.let { putBoolean("enabled", it) }
            server?.let { putString("server", it) }
            txName?.let { putString("txName", it) }
            authKey?.let { putString("authKey", it) }
            user?.let { putString("user", it) }
            pass?.let { putString("pass", it) }
            apiHost?.let { putString("apiHost", it) }
        }
    }

    // In-app log of received pages (newest last), capped at 100 entries
    private val pages = ArrayDeque<DapnetPage>()
    /**
     * Returns a copy taken under the lock, so callers can iterate over it while the worker appends
     * new pages.
     */
    fun pages(): List<DapnetPage> = synchronized(pages) { pages.toList() }

    // ---- RX client ----
    @Volatile var stateText = "idle"; private set
    @Volatile var lastSend = ""

    private var worker: Thread? = null
    @Volatile private var wantRunning = false
    @Volatile private var kicked = false
    @Volatile private var loggedIn = false
    @Volatile private var sock: Socket? = null
    @Volatile private var out: OutputStream? = null

    @Synchronized
    fun start(ctx: Context) {
        val c = config(ctx)
        if (c.txName.isBlank() || c.authKey.isBlank() || c.host.isBlank()) {
            stateText = "set transmitter + key"
            return
        }
        wantRunning = true
        if (worker?.isAlive == true) { worker?.interrupt(); return } // wakes a backoff; each pass reads the saved settings
        worker = thread(isDaemon = true, name = "dapnet-rx") {
            // The loop condition runs under the same object monitor as start and stop; when
            // wantRunning is false it clears worker, so a later start creates a new thread instead
            // of interrupting a finished one.
            do runLoop(ctx.applicationContext) while (synchronized(this) { wantRunning.also { if (!it) worker = null } })
        }
    }

    private fun runLoop(ctx: Context) {
        // Reconnect delays are in milliseconds and idx is capped at 7: repeated failures sleep 1
        // s, 2 s, 5 s and so on, then 120 s per retry; a kick or an interrupt resets idx to 0.
        val backoff = intArrayOf(1000, 2000, 5000, 10000, 20000, 30000, 60000, 120000)
        var idx = 0
        while (wantRunning) {
            val c = config(ctx)
            try {
                stateText = "connecting"
                val s = Socket()
                s.connect(InetSocketAddress(c.host, c.port), 8000)
                sock = s
                out = s.getOutputStream()
                // ISO-8859-1 maps each byte to one char, so lines read here and bytes written by
                // writeLine round-trip unchanged.
                val rd = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.ISO_8859_1))
                // Builds a line such as "[darthvader v0.1.0 <txname> <key>]" with CRLF, where the
                // transmitter name is lowercased.
                val login = "[$LOGIN_SW v$LOGIN_VER ${c.txName.lowercase()} ${c.authKey}]\r\n"
                writeLine(login)
                stateText = "logging in"
                var line: String? = null
                // Ends on end of stream, when wantRunning turns false, or with an exception once
                // stop or onNetworkChanged closes the socket.
                while (wantRunning && rd.readLine().also { line = it } != null) {
                    handleLine(line!!)
                }
            } catch (e: Exception) {
                stateText = "failed: ${e.message}"
            } finally {
                runCatching { sock?.close() }
                sock = null
                out = null
                loggedIn = false
            }
            if (!wantRunning) break
            if (kicked) { kicked = false; idx = 0; continue } // network change → reconnect now
            try { Thread.sleep(backoff[idx.coerceAtMost(7)].toLong()) } catch (_: InterruptedException) { idx = 0; continue }
            if (idx < 7) idx++
        }
        stateText = "idle"
    }

    @Synchronized
    fun stop() {
        // wantRunning is cleared before the socket is closed, so the worker sees it and exits
        // instead of entering backoff.
        wantRunning = false
        runCatching { sock?.close() }
        sock = null
        out = null
        loggedIn = false
        stateText = "idle"
    }

    /** Call when the network changes so RX re-establishes promptly. */
    fun onNetworkChanged() {
        if (wantRunning) {
            kicked = true
            runCatching { sock?.close() } // unblocks the read → worker loops → reconnects
        }
    }

    /**
     * Write failures are swallowed; a dead connection then shows up as a read failure in runLoop.
     */
    private fun writeLine(s: String) {
        runCatching {
            out?.write(s.toByteArray(Charsets.ISO_8859_1))
            out?.flush()
        }
    }

    /**
     * Dispatches on the first character of each line; every branch except '+' and '-' writes a
     * reply, and unknown types get "-".
     */
    private fun handleLine(line: String) {
        if (line.isEmpty()) return
        when (line[0]) {
            '2' -> { // login echo → credentials accepted
                if (!loggedIn) { loggedIn = true; stateText = "connected" }
                writeLine(line + "\r\n")
                writeLine("+\r\n")
            }
            '7' -> { stateText = "login failed: ${line.drop(2)}"; writeLine("+\r\n") }
            '3' -> writeLine("+\r\n")
            '4' -> writeLine("+\r\n")
            '+', '-' -> Unit            // ack / nothing to send
            '#' -> {
                // hex sequence number at 1..2; the reply carries the next one
                val seq16 = line.substring(1, 3).toIntOrNull(16) ?: 0
                // The sequence wraps at one byte; for example "#1F" is answered with "#20 +" and
                // "#FF" with "#00 +".
                val nextSeq = (seq16 + 1) % 256
                // Skips the four-character "#XX " prefix; the message is rejoined from field 4
                // onward because it can contain colons, so "6:1:0ABC:3:hi:there" gives type 6,
                // address 0xABC, function 3 and message "hi:there".
                val p = line.substring(4).split(':')
                if (p.size >= 5) {
                    val type = p[0].toIntOrNull() ?: 0
                    val addr = p[2].toLongOrNull(16) ?: 0L
                    val func = p[3].toIntOrNull() ?: 0
                    val msg = p.drop(4).joinToString(":")
                    writeLine(String.format("#%02X +\r\n", nextSeq))
                    // Lines matching these two type and function combinations are acknowledged but
                    // kept out of the page log.
                    if (!(type == 5 && func == 0) && !(type == 6 && func == 3 && msg.startsWith("XTIME="))) {
                        synchronized(pages) {
                            pages.addLast(DapnetPage(System.currentTimeMillis(), addr, func, msg))
                            // Drops the oldest entries so the log never holds more than 100 pages.
                            while (pages.size > 100) pages.removeFirst()
                        }
                    }
                } else {
                    // A line with too few fields is still acknowledged with the next sequence
                    // number.
                    writeLine(String.format("#%02X +\r\n", nextSeq))
                }
            }
            else -> writeLine("-\r\n")
        }
    }

    // ---- TX via DAPNET core API ----
    fun send(ctx: Context, text: String, callsignsCsv: String, groupsCsv: String, emergency: Boolean) {
        // Sends the request synchronously on the calling thread; every outcome, including
        // exceptions, ends up as text in lastSend instead of being thrown.
        val c = config(ctx)
        if (c.user.isBlank() || c.pass.isBlank()) {
            lastSend = "DAPNET username/password missing"
            return
        }
        // Splits on commas, trims each entry and drops empty ones, so " a, ,b" becomes ["a", "b"].
        val calls = callsignsCsv.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val groups = groupsCsv.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if (calls.isEmpty() || groups.isEmpty()) {
            lastSend = "recipient callsign and transmitter group required"
            return
        }
        try {
            val json = JSONObject()
                .put("text", text)
                .put("callSignNames", JSONArray(calls))
                .put("transmitterGroupNames", JSONArray(groups))
                .put("emergency", emergency)
            val url = URL(apiBase(c.apiHost) + "/calls")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("Content-Type", "application/json")
                // NO_WRAP keeps the encoded credentials on one line, since a line break would
                // corrupt the header value.
                val auth = Base64.encodeToString("${c.user}:${c.pass}".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                setRequestProperty("Authorization", "Basic $auth")
            }
            conn.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode completes the request and waits up to the 8 s read timeout.
            val code = conn.responseCode
            conn.disconnect()
            lastSend = when {
                code in 200..299 -> "Sent to ${calls.joinToString(", ")} (HTTP $code)"
                code == 401 -> "HTTP 401 — wrong DAPNET username/password"
                else -> "DAPNET API HTTP $code"
            }
        } catch (e: Exception) {
            lastSend = "DAPNET API: ${e.message}"
        }
    }

    private fun apiBase(apiHost: String): String {
        var h = apiHost.removePrefix("https://").removePrefix("http://").trimEnd('/')
        if (h.isBlank()) h = "hampager.de"
        return "https://$h/api"
    }
}
