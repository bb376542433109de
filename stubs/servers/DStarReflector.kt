/*
 * Stands for a D-STAR reflector (DExtra, DCS or DPlus/REF), which can't be had here: a UDP server
 * on 127.0.0.1 with an ephemeral port. It answers link requests in the forms DStar.kt parses
 * (DExtra and DCS: the request's first 10 bytes + "ACK" + 0; DPlus: the 5-byte link echoed, then
 * "OKRW" for the login), polls a DCS client with 22-byte packets, sends a named caller's header
 * and voice frames on [talk] and the end frame on [end], and records every datagram it receives.
 * Test class path only; [close] stops it.
 */
package se.lornefen.darthvader.servers

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class DStarReflector(val proto: String, private val name: String = "REF001") : Closeable {
    private val sock = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).apply { soTimeout = 100 }
    val port: Int get() = sock.localPort
    /** Every datagram received, in order. */
    val received = CopyOnWriteArrayList<ByteArray>()
    @Volatile private var client: SocketAddress? = null
    @Volatile private var open = true
    private val worker = thread(isDaemon = true, name = "dstar-reflector") { loop() }

    private fun loop() {
        var lastPoll = 0L
        val buf = ByteArray(1024)
        while (open) {
            val p = DatagramPacket(buf, buf.size)
            try {
                sock.receive(p)
                val d = buf.copyOf(p.length)
                received += d
                client = p.socketAddress
                answer(d)?.let { send(it) }
            } catch (_: Exception) {}
            if (proto == "DCS" && client != null && System.currentTimeMillis() - lastPoll > 1000) {
                send(ByteArray(22) { if (it < 8) name.padEnd(8)[it].code.toByte() else 0 })
                lastPoll = System.currentTimeMillis()
            }
        }
    }

    private fun answer(d: ByteArray): ByteArray? = when {
        proto == "DExtra" && d.size == 11 && d[9] != 0x20.toByte() -> d.copyOf(10) + "ACK".toByteArray() + 0
        proto == "DCS" && d.size == 519 -> d.copyOf(10) + "ACK".toByteArray() + 0
        proto == "DPlus" && d.size == 5 && d[4] == 1.toByte() -> d.copyOf()
        proto == "DPlus" && d.size == 28 -> byteArrayOf(0x08, 0xC0.toByte(), 0x04, 0x00) + "OKRW".toByteArray()
        else -> null
    }

    private fun send(b: ByteArray) { client?.let { runCatching { sock.send(DatagramPacket(b, b.size, it)) } } }

    private var hdr = ByteArray(41)
    private var seq = 0

    /** Sends [caller]'s header on [module] and [frames] voice frames of zero AMBE. */
    fun talk(caller: String, module: Char = 'B', frames: Int = 3) {
        hdr = radioHeader(caller, module); seq = 0
        when (proto) {
            "DExtra" -> send(dsvt(0x10, 56).also { it[14] = 0x80.toByte(); hdr.copyInto(it, 15) })
            "DPlus" -> send(byteArrayOf(0x3A, 0x80.toByte()) + dsvt(0x10, 56).also { it[14] = 0x80.toByte(); hdr.copyInto(it, 15) })
        }
        repeat(frames) { voice(false) }
    }

    fun end() = voice(true)

    /** One voice frame (sequence at its place, 0x40 added on the end frame); DCS frames carry the header. */
    private fun voice(last: Boolean) {
        val s = (if (last) seq or 0x40 else seq).toByte()
        seq++
        when (proto) {
            "DExtra" -> send(dsvt(0x20, 27).also { it[14] = s })
            "DCS" -> send(ByteArray(100).also { "0001".toByteArray().copyInto(it); hdr.copyInto(it, 4, 0, 39); it[45] = s })
            "DPlus" -> send(byteArrayOf(if (last) 0x20 else 0x1D, 0x80.toByte()) + dsvt(0x20, if (last) 30 else 27).also { it[14] = s })
        }
    }

    /** "DSVT", type, the 4 fixed bytes at 8..11, a stream id at 12..13, zeros to [size]. */
    private fun dsvt(type: Int, size: Int) = ByteArray(size).also {
        "DSVT".toByteArray().copyInto(it); it[4] = type.toByte()
        it[8] = 0x20; it[10] = 0x01; it[11] = 0x02; it[12] = 0x34; it[13] = 0x12
    }

    /** 41-byte radio header: flags, reflector + module, reflector + 'G', CQCQCQ, caller, suffix, PFCS 0. */
    private fun radioHeader(caller: String, module: Char) = ByteArray(41).also {
        (name.padEnd(7).take(7) + module + name.padEnd(7).take(7) + "G" + "CQCQCQ".padEnd(8) +
            caller.padEnd(8) + "    ").toByteArray().copyInto(it, 3)
    }

    override fun close() { open = false; sock.close(); worker.join(1000) }
}
