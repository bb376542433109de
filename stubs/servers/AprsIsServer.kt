package se.lornefen.darthvader.servers

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Stands for an APRS-IS server (a port-14580 aprsc/javAPRSSrvr node), which cannot be reached
 * here. TCP on 127.0.0.1, ephemeral [port]. Each client's first line is its login
 * (`user CALL pass N vers ... [filter ...]`); the passcode is checked the standard APRS-IS way and
 * answered with `# logresp CALL verified|unverified, server STANDIN`. Packet lines of verified
 * clients are relayed to the other clients (unverified ones are not gated, as on APRS-IS).
 * [inject] sends a line to every client as if from the network; [logins] and [received] record
 * what clients sent. Closes itself after [lifetimeMs].
 */
class AprsIsServer(lifetimeMs: Long = 600_000) : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val clients = CopyOnWriteArrayList<Socket>()
    val port: Int = server.localPort
    val logins = LinkedBlockingQueue<String>()
    val received = LinkedBlockingQueue<String>()

    init {
        thread(isDaemon = true, name = "aprsis-standin") {
            while (!server.isClosed) {
                val s = try { server.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { serve(s) }
            }
        }
        thread(isDaemon = true) { Thread.sleep(lifetimeMs); close() }
    }

    private fun serve(s: Socket) {
        try {
            val rd = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
            write(s, "# aprsc stand-in\r\n")
            val login = rd.readLine() ?: return
            logins.add(login)
            val w = login.trim().split(Regex("\\s+"))
            val call = w.getOrElse(1) { "" }
            val ok = w.getOrNull(0) == "user" && w.getOrNull(2) == "pass" && w.getOrNull(3) == passcode(call).toString()
            write(s, "# logresp $call ${if (ok) "verified" else "unverified"}, server STANDIN\r\n")
            clients += s
            while (true) {
                val line = rd.readLine() ?: break
                if (line.isBlank() || line.startsWith("#")) continue
                received.add(line)
                if (ok) clients.filter { it !== s }.forEach { write(it, line + "\r\n") }
            }
        } catch (e: Exception) {
        } finally { clients -= s; try { s.close() } catch (e: Exception) {} }
    }

    private fun write(s: Socket, text: String) {
        try { synchronized(s) { s.getOutputStream().apply { write(text.toByteArray(Charsets.ISO_8859_1)); flush() } } }
        catch (e: Exception) {}
    }

    /** Sends [line] to every logged-in client as if it came from the network. */
    fun inject(line: String) = clients.forEach { write(it, line + "\r\n") }

    /** The next line a client sent that matches [pred], or null after [timeoutMs]. */
    fun awaitReceived(timeoutMs: Long = 5_000, pred: (String) -> Boolean): String? {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = end - System.currentTimeMillis()
            if (left <= 0) return null
            val l = received.poll(left, TimeUnit.MILLISECONDS) ?: return null
            if (pred(l)) return l
        }
    }

    /** Number of logged-in clients. */
    fun clientCount() = clients.size

    override fun close() {
        try { server.close() } catch (e: Exception) {}
        clients.forEach { try { it.close() } catch (e: Exception) {} }
    }

    companion object {
        /** The APRS-IS passcode: a 15-bit hash of the callsign without SSID, in upper case. */
        fun passcode(call: String): Int {
            val c = call.substringBefore('-').uppercase()
            var h = 0x73E2
            c.forEachIndexed { i, ch -> h = h xor (if (i % 2 == 0) ch.code shl 8 else ch.code) }
            return h and 0x7FFF
        }
    }
}
