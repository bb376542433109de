package se.lornefen.darthvader.servers

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Stands for a DAPNET core's transmitter port (where POCSAG transmitters log in and get their
 * pages), which cannot be reached here. TCP on 127.0.0.1, ephemeral [port]. The first line of a
 * client is its login `[<software> v<version> <txName> <authKey>]`: a known name and key get the
 * login echo `2:0001` and then the time (`3:+0000`) and slot (`4:0F`) lines, anything else gets
 * `7 invalid credentials`. [page] sends a page line (`#NN type:speed:addr:func:text`) to the
 * latest client; [drop] closes it. Every line a client sends (login, echo, `+`, acks) is put in
 * [received]. Closes itself after [lifetimeMs].
 */
class DapnetServer(private val txName: String, private val authKey: String, lifetimeMs: Long = 120_000) : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port: Int = server.localPort
    val received = LinkedBlockingQueue<String>()
    @Volatile private var client: Socket? = null

    init {
        thread(isDaemon = true, name = "dapnet-standin") {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                client = s
                thread(isDaemon = true) { runCatching { serve(s) }; runCatching { s.close() } }
            }
        }
        thread(isDaemon = true) { Thread.sleep(lifetimeMs); close() }
    }

    private fun serve(s: Socket) {
        val rd = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val login = rd.readLine() ?: return
        received.put(login)
        if (Regex("""\[\S+ v\S+ (\S+) (\S+)]""").matchEntire(login)?.destructured?.toList() == listOf(txName, authKey)) {
            send(s, "2:0001", "3:+0000", "4:0F")
        } else {
            send(s, "7 invalid credentials")
        }
        while (true) received.put(rd.readLine() ?: return)
    }

    private fun send(s: Socket, vararg lines: String) = synchronized(this) {
        s.getOutputStream().write(lines.joinToString("") { "$it\r\n" }.toByteArray(Charsets.ISO_8859_1))
    }

    fun page(line: String) = send(client!!, line)

    fun drop() { client?.close() }

    /** The next line a client sent that matches [pred] (earlier ones are skipped), or null after [ms]. */
    fun await(ms: Long = 10_000, pred: (String) -> Boolean): String? {
        val end = System.currentTimeMillis() + ms
        while (true) {
            val l = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: return null
            if (pred(l)) return l
        }
    }

    override fun close() { runCatching { server.close() }; runCatching { client?.close() } }
}
