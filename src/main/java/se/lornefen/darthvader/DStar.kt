/*
 * Runs one reflector link at a time over a single UDP socket, in one of three protocols chosen at
 * each start. start() reads the settings and launches a worker thread that resolves the host and
 * sends the protocol's connect packet. The worker then loops on receives with a 200 ms timeout,
 * passes each datagram to that protocol's handler, and resends keepalives or connect attempts on a
 * timer. The handlers set the shared volatile flags up, keyed and rxCall, decode inbound AMBE and
 * pass the audio to the native player. setTalking() runs a separate transmit thread, only while
 * the link is up, that frames mic audio into header, voice and end packets; stop() ends any
 * transmission first, then unlinks and closes the socket.
 */
package se.lornefen.darthvader

import android.content.Context
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

/** D-STAR network streaming client: DExtra, DCS and DPlus/REF reflector
 *  links carrying AMBE voice. Receive decodes and plays through device audio;
 *  transmit grabs the mic, encodes AMBE and streams it. */
object DStar {
    /**
     * Set once per start() and used to choose the packet builders, the receive handler, the ping
     * interval and the unlink packet.
     */
    enum class Proto { DEXTRA, DCS, DPLUS }

    /**
     * Written by start(), stop(), the worker and the receive handlers; a refusal or failure text
     * stays until the next start or stop.
     */
    @Volatile
    var stateText: String = "idle"
        private set

    /** True while inbound voice is arriving; cleared ~1.5 s after the last
     *  voice frame or at the end of a stream. */
    @Volatile var keyed = false
        private set
    /** Callsign of whoever last keyed the reflector. */
    @Volatile var rxCall = ""
        private set

    private var proto = Proto.DEXTRA
    /**
     * The same owner id goes to NativeCore for inbound playback and for acquiring and releasing
     * the transmit path.
     */
    private const val TX_OWNER = 9
    /**
     * host and port are read by the worker only once, when it resolves and connects; port stays 0
     * if no port could be parsed.
     */
    private var host = ""; private var port = 0; private var reflMod = 'B'
    private var reflName = ""    // reflector name, e.g. "DCS001"
    private var ourMod = 'B'     // our own link module (TX tag letter, login module)
    private var call = ""
    /**
     * Loop condition of the worker; once stop() clears it, the worker ends within about one 200 ms
     * receive timeout.
     */
    @Volatile private var wantRunning = false
    /**
     * Set only after the reflector accepts the link; it selects keepalive versus reconnect, gates
     * the unlink in stop() and gates any transmit start.
     */
    @Volatile private var up = false
    /**
     * Written by the worker and read by toPacket on the transmit thread and by stop() on the
     * caller's thread.
     */
    @Volatile private var addr: InetAddress? = null
    @Volatile private var sock: DatagramSocket? = null
    /**
     * A new worker is created only when this one is null or no longer alive.
     */
    private var worker: Thread? = null

    /**
     * Lets byte tables be written as ints; values above 0x7F wrap, e.g. 0xC0 becomes the byte -64.
     */
    private fun bytesOf(values: IntArray) = ByteArray(values.size) { values[it].toByte() }

    /** Our station callsign for the D-STAR network: the dedicated callsign
     *  from the "dstar" preferences if one is set, else the account callsign. */
    fun accountCallsign(ctx: Context): String =
        ctx.getSharedPreferences("dstar", Context.MODE_PRIVATE)
            .getString("callsign", "")?.trim()?.ifEmpty { null }?.uppercase()
            ?: CheckIn.callsign(ctx)

    // --- packet builders ----------------------------------------------------

    private fun padCall(c: String, n: Int): ByteArray {
        // Uppercases and truncates to n characters before encoding, so over-long input is cut,
        // e.g. "sm0abcde" with n 7 gives "SM0ABCD".
        val b = c.uppercase().take(n).toByteArray(Charsets.US_ASCII)
        // Short input is right-padded with spaces: "CQCQCQ" with n 8 gives "CQCQCQ" plus two
        // spaces, and "" with n 4 gives four spaces.
        return ByteArray(n) { if (it < b.size) b[it] else 0x20.toByte() }
    }

    /**
     * Inside this function the name call refers to the callsign property, so this returns the
     * 7-byte padded callsign.
     */
    private fun call(): ByteArray = padCall(call, 7)

    private fun refl7(): ByteArray = padCall(reflName, 7)

    /**
     * Eight bytes: the 7-byte callsign plus our module letter.
     */
    private fun myCall8(): ByteArray         // callsign + ourMod
        = call() + ourMod.code.toByte()

    /**
     * Eleven bytes: callsign, our module twice, the target module and a zero; stop() passes a
     * space as the target to unlink, which dexHandle also treats as a server unlink.
     */
    private fun connectPayload(mod: Char) =
        myCall8() + byteArrayOf(ourMod.code.toByte(), mod.code.toByte(), 0x00)

    /** PFCS checksum of a D-STAR radio header. */
    private fun pfcs(b: ByteArray, off: Int, len: Int): Int {
        // Starts at 0xFFFF and, for each byte, xors it in and shifts right eight times, xoring the
        // constant whenever the bit shifted out was 1; the result is inverted, and callers store
        // it low byte first.
        var crc = 0xFFFF
        for (i in off until off + len) {
            crc = crc xor (b[i].toInt() and 0xFF)
            repeat(8) {
                val lsb = crc and 1
                crc = crc ushr 1
                if (lsb != 0) crc = crc xor 0x8408
            }
        }
        return crc.inv() and 0xFFFF
    }

    // --- gateway lifecycle ---------------------------------------------------

    fun start(ctx: Context, s: Map<String, String>) {
        // Resolved again on every start, so a changed callsign preference takes effect at the next
        // start.
        call = accountCallsign(ctx)
        // Case-insensitive; a missing or unknown value falls back to DExtra.
        proto = when ((s["protocol"] ?: "DExtra").trim().lowercase()) {
            "dcs" -> Proto.DCS
            "dplus", "ref", "dplus/ref" -> Proto.DPLUS
            else -> Proto.DEXTRA
        }
        val hostEntry = (s["host"] ?: "").trim()
        // A port in the host entry wins over the separate setting: "x:30051" gives port 30051,
        // while "x" with port "20001" gives 20001; with neither, port is 0.
        host = hostEntry.split(":")[0]
        port = hostEntry.split(":").getOrNull(1)?.toIntOrNull()
            ?: s["port"]?.toIntOrNull()
            ?: 0
        // Only the first character counts; an empty setting gives 'B'.
        reflMod = (s["reflMod"] ?: "B").firstOrNull()?.uppercaseChar() ?: 'B'
        // Our module defaults to the reflector module when no own module is set.
        ourMod = s["ourMod"]?.firstOrNull()?.uppercaseChar() ?: reflMod
        reflName = (s["reflName"] ?: "").trim().uppercase()
        // A missing setting only shows a hint; no worker is started and nothing is sent.
        if (host.isBlank() || call.isBlank()) { stateText = "set callsign + reflector"; return }
        if (proto == Proto.DCS && reflName.isBlank()) { stateText = "set reflector name (e.g. DCS001)"; return }
        // Opened on every start that passes the checks, before the worker runs.
        Ambe3000.open(ctx)
        // A worker still ending after stop() (its receive wakes at once on the closed socket) is
        // waited for, so the new start gets its own worker and the old one can't close its socket.
        if (!wantRunning) worker?.join()
        wantRunning = true
        // A start while the worker is still running launches no second worker.
        if (worker?.isAlive == true) return
        // Daemon thread, so it does not keep the process alive.
        worker = thread(isDaemon = true, name = "dstar") { run() }
    }

    fun stop() {
        // Transmission is ended first, so its end frames go out while the socket is still open.
        setTalking(null, false)
        wantRunning = false
        // The unlink is sent only on an accepted link, and send failures are ignored; DPlus sends
        // its unlink twice.
        if (up) runCatching {
            when (proto) {
                Proto.DEXTRA -> sock?.send(toPacket(connectPayload(' ')))
                Proto.DCS -> sock?.send(toPacket(dcsUnlink()))
                Proto.DPLUS -> { sock?.send(toPacket(DP_UNLINK)); sock?.send(toPacket(DP_UNLINK)) }
            }
        }
        // Closing the socket also makes a pending receive in the worker throw; since wantRunning
        // is already false, run() does not report that as a failure.
        runCatching { sock?.close() }
        sock = null
        up = false
        keyed = false
        rxCall = ""
        // Resets the DPlus two-stage login, so the next link starts again with DP_LINK.
        dpLoginSent = false
        dpRxOtherMod = false
        // Handlers that call stop() on a refusal write their own state text after this line.
        stateText = "idle"
    }

    /**
     * The socket is connected, so every packet must be addressed to the same addr and port given
     * to connect().
     */
    private fun toPacket(b: ByteArray) = DatagramPacket(b, b.size, addr, port)

    private fun run() {
        // Stays 0 until keyed is seen; the watchdog below then moves it to the newest frame time.
        var receivedAt = 0L   // last lastRxMs() value seen while keyed
        try {
            // Name resolution runs on the worker thread; if it fails, the catch below shows the
            // error.
            addr = InetAddress.getByName(host)
            // The 200 ms timeout bounds how late pings and the watchdog run, and how soon the loop
            // notices stop().
            val dgSock = DatagramSocket().apply { soTimeout = 200; connect(InetSocketAddress(addr, this@DStar.port)) }
            sock = dgSock
            stateText = "connecting"
            when (proto) {
                Proto.DEXTRA -> dgSock.send(toPacket(connectPayload(reflMod)))
                Proto.DCS -> dgSock.send(toPacket(dcsConnect()))
                // DPlus links in two stages: DP_LINK first, then dpHandle sends the login when the
                // reflector acknowledges it.
                Proto.DPLUS -> { dpLoginSent = false; dgSock.send(toPacket(DP_LINK)) }
            }
            var lastPing = System.currentTimeMillis()
            // DExtra pings every 3 s; DCS and DPlus use 1 s ticks.
            val pingEvery = if (proto == Proto.DEXTRA) 3000L else 1000L
            val buf = ByteArray(1024)
            while (wantRunning) {
                val pkt = DatagramPacket(buf, buf.size)
                // A timeout just means no datagram arrived in this tick; any other exception
                // leaves the loop.
                try { dgSock.receive(pkt); handle(buf, pkt.length) } catch (e: SocketTimeoutException) {}
                val now = System.currentTimeMillis()
                // While up is false, the same timer retries the link: DExtra resends connect, DCS
                // resends its login, and DPlus resends whichever stage it has reached.
                if (now - lastPing >= pingEvery) {
                    when (proto) {
                        Proto.DEXTRA -> {
                            // The DExtra keepalive is 9 bytes, callsign plus module plus a zero,
                            // and is sent even while still linking.
                            runCatching { dgSock.send(toPacket(myCall8() + byteArrayOf(0))) }
                            if (!up) runCatching { dgSock.send(toPacket(connectPayload(reflMod))) }
                        }
                        // Once linked, DCS sends no keepalive of its own; it only answers the
                        // reflector's polls in dcsHandle.
                        Proto.DCS -> if (!up) runCatching { dgSock.send(toPacket(dcsConnect())) }
                        Proto.DPLUS -> runCatching {
                            dgSock.send(toPacket(
                                if (!up) { if (dpLoginSent) dpLogin() else DP_LINK } else DP_POLL))
                        }
                    }
                    lastPing = now
                }
                // watchdog: follow lastRxMs() while keyed; after voice stops
                // clear keyed after ~1.5 s idle
                if (keyed && lastRxMs() - receivedAt > 0) receivedAt = lastRxMs()
                // Checked once per loop pass, so keyed clears between about 1.5 and 1.7 s after
                // the last frame.
                if (keyed && System.currentTimeMillis() - receivedAt > 1500) keyed = false
            }
        } catch (e: Exception) {
            // A socket closed by stop() is no failure.
            if (wantRunning) stateText = "failed: ${e.message}"
        } finally {
            // Runs after a normal stop and after a failure alike, so up is never left true once
            // the worker ends.
            runCatching { sock?.close() }
            sock = null
            up = false
        }
        // A failure or a refusal stays shown until the next start or stop.
        if (stateText == "connecting" || stateText == "linked") stateText = "idle"
    }

    /** Local time the last inbound voice frame arrived, written by the
     *  receive handlers. */
    private fun lastRxMs(): Long = _lastRxMs
    /**
     * Written by the handlers on the worker thread and read by the watchdog in the same loop.
     */
    @Volatile private var _lastRxMs = 0L

    // --- receive -------------------------------------------------------------

    private fun handle(d: ByteArray, n: Int) {
        // d is the worker's reused receive buffer, so handlers read only the first n bytes and
        // copy AMBE out before decoding.
        when (proto) {
            Proto.DEXTRA -> dexHandle(d, n)
            Proto.DCS -> dcsHandle(d, n)
            Proto.DPLUS -> dpHandle(d, n)
        }
    }

    private fun dexHandle(d: ByteArray, n: Int) {
        // Link replies are 14 bytes, with the reply text in bytes 10 to 12.
        if (n == 14 && String(d, 10, 3, Charsets.US_ASCII) == "ACK") {
            up = true; stateText = "linked"
        } else if (n == 14 && String(d, 10, 3, Charsets.US_ASCII) == "NAK") {
            // stop() sets stateText to idle, so the refusal text is written after it; stop() also
            // clears wantRunning, so the worker leaves its loop when handle returns.
            stop(); stateText = "refused (NAK)"
        } else if (n == 9) {                       // keepalive from the reflector: ignored
        } else if (n == 11 && d[9] == 0x20.toByte()) {
            // An 11-byte packet with a space as its module has the same shape as the unlink packet
            // that stop() sends.
            stop()                                 // link closed by server
        } else if (n >= 15 && d[0] == 'D'.code.toByte() && d[1] == 'S'.code.toByte()
            && d[2] == 'V'.code.toByte() && d[3] == 'T'.code.toByte()
        ) {
            // 0x10 marks a header and 0x20 a voice frame, the same type bytes that dexStartTx and
            // dexSendVoice write at offset 4.
            val t = d[4].toInt() and 0xFF
            if (t == 0x10 && n >= 56) {
                _lastRxMs = System.currentTimeMillis(); keyed = true
                // Offset 42 is where dexStartTx writes the sender's 8-byte callsign.
                rxCall = String(d, 8 + 34, 8, Charsets.US_ASCII).trim()
            } else if (t == 0x20 && n >= 27) {
                _lastRxMs = System.currentTimeMillis(); keyed = true
                // The 9 AMBE bytes follow the sequence byte at offset 14.
                val ambe = d.copyOfRange(15, 24)
                val pcm = Ambe3000.decode(ambe)
                if (pcm != null) NativeCore.audioPlayPcm(TX_OWNER, pcm)
                // Bit 0x40 of the sequence byte marks the last frame, as dexEndTx sets it; keyed
                // clears here at once instead of waiting for the watchdog.
                if ((d[14].toInt() and 0x40) != 0) { keyed = false; rxCall = "" }
            }
        }
    }

    /**
     * The first 19 bytes start as spaces and the rest as zeros: callsign in bytes 0 to 6, byte 7
     * stays a space, our module at 8, the target module at 9 and the reflector name at 11 to 17.
     */
    private fun dcsConnect(): ByteArray {                                        // 519-byte login
        val b = ByteArray(519) { if (it < 19) 0x20 else 0x00 }
        call().copyInto(b, 0)
        b[8] = ourMod.code.toByte()              // our link module
        b[9] = reflMod.code.toByte()             // target reflector module
        b[10] = 0x00
        refl7().copyInto(b, 11)
        return b
    }

    /**
     * Callsign and our module in bytes 0 to 7, a zero at 8, then the reflector name and module in
     * bytes 9 to 16.
     */
    private fun dcsPollReply(): ByteArray {                                      // 17-byte reply
        val b = ByteArray(17) { 0x20 }
        (call() + ourMod.code.toByte()).copyInto(b, 0)
        b[8] = 0x00
        (refl7() + reflMod.code.toByte()).copyInto(b, 9)
        return b
    }

    /**
     * Same layout as the login's first 19 bytes, but with a space as the target module; dcsHandle
     * takes that shape as an unlink.
     */
    private fun dcsUnlink(): ByteArray {                                         // 19-byte unlink
        val b = ByteArray(19) { 0x20 }
        call().copyInto(b, 0)
        b[8] = ourMod.code.toByte()
        b[9] = 0x20
        b[10] = 0x00
        refl7().copyInto(b, 11)
        return b
    }

    private fun dcsHandle(d: ByteArray, n: Int) {
        if (n == 14 && String(d, 10, 3, Charsets.US_ASCII) == "ACK") {
            up = true; stateText = "linked"
        } else if (n == 14 && String(d, 10, 3, Charsets.US_ASCII) == "NAK") {
            stop(); stateText = "refused (NAK)"
        } else if (n == 22) {                       // reflector polling us
            // Polls are answered while linking as well as once linked.
            if (up || wantRunning) runCatching { sock?.send(toPacket(dcsPollReply())) }
        } else if (n == 19 && d[9] == 0x20.toByte()) {
            stop()                                 // unlinked
        } else if (n == 100 && d[0] == '0'.code.toByte() && d[1] == '0'.code.toByte()
            && d[2] == '0'.code.toByte() && d[3] == '1'.code.toByte()
        ) {
            // A 100-byte frame tagged "0001" carries voice; the layout matches dcsBuildVoice, with
            // the sender's callsign at 31 and the AMBE at 46 to 54.
            _lastRxMs = System.currentTimeMillis(); keyed = true
            rxCall = String(d, 4 + 27, 8, Charsets.US_ASCII).trim()
            val ambe = d.copyOfRange(4 + 42, 4 + 51)
            val pcm = Ambe3000.decode(ambe)
            if (pcm != null) NativeCore.audioPlayPcm(TX_OWNER, pcm)
            // Byte 45 is the sequence byte; 0x40 marks the end of the stream.
            if ((d[45].toInt() and 0x40) != 0) { keyed = false; rxCall = "" }
        }
    }

    // --- transmit (mic → AMBE → network) -------------------------------------

    private var txSeq = 0
    /**
     * txSeq counts 0 to 20 and wraps; txId is a 16-bit stream id, written low byte first into
     * every frame of one transmission.
     */
    private var txId = 0
    /**
     * Loop flag of the transmit thread; sendVoice checks it too, so no voice frame goes out after
     * setTalking(false) clears it.
     */
    @Volatile private var txActive = false
    private var txThread: Thread? = null

    // DCS transmit: every 100-byte frame carries a copy of the 39-byte header.
    private var dcsCtr = 0
    private var dcsHeader = ByteArray(39)
    /**
     * Sends nothing; it only builds the 39-byte header that each voice frame carries: 3 flag bytes
     * + 8 + 8 + 8 + 8 + 4 = 39.
     */
    private fun dcsStartTx() {
        dcsCtr = 0
        val flags = byteArrayOf(0x00, 0x00, 0x00)
        dcsHeader = flags + (padCall(call, 7) + 0x47.toByte()) +
            (padCall(call, 7) + reflMod.code.toByte()) +
            padCall("CQCQCQ", 8) + padCall(call, 8) + padCall("", 4)
    }
    /**
     * Frame layout: tag at 0 to 3, header at 4 to 42, stream id at 43 and 44, sequence at 45, AMBE
     * at 46 to 54, three trailer bytes, counter at 58 to 60, and fixed bytes at 61 and 63.
     */
    private fun dcsBuildVoice(ambe9: ByteArray, eot: Boolean): ByteArray {
        val b = ByteArray(4 + 96)
        byteArrayOf('0'.code.toByte(), '0'.code.toByte(), '0'.code.toByte(), '1'.code.toByte())
            .copyInto(b, 0)
        dcsHeader.copyInto(b, 4)
        b[43] = (txId and 0xFF).toByte()
        b[44] = ((txId shr 8) and 0xFF).toByte()
        b[45] = ((if (eot) txSeq or 0x40 else txSeq) and 0xFF).toByte()
        ambe9.copyInto(b, 4 + 42, 0, 9)
        if (eot) { b[4 + 51] = 0x55; b[4 + 52] = 0x55; b[4 + 53] = 0x55 }
        else { b[4 + 51] = 0x16; b[4 + 52] = 0x29; b[4 + 53] = 0xF5.toByte() }
        // E.g. dcsCtr 300 is written as 0x2C, 0x01, 0x00.
        b[4 + 54] = (dcsCtr and 0xFF).toByte()
        b[4 + 55] = ((dcsCtr shr 8) and 0xFF).toByte()
        b[4 + 56] = ((dcsCtr shr 16) and 0xFF).toByte()
        b[4 + 57] = 0x01
        b[4 + 59] = 0x21
        // Wraps after 20: 19, 20, 0, 1 and so on.
        txSeq = (txSeq + 1) % 21
        dcsCtr++
        return b
    }

    // --- DPlus/REF up+downlink -----------------------------------------------

    private val DP_LINK = bytesOf(intArrayOf(0x05, 0x00, 0x18, 0x00, 0x01))
    private val DP_UNLINK = bytesOf(intArrayOf(0x05, 0x00, 0x18, 0x00, 0x00))
    private val DP_POLL = bytesOf(intArrayOf(0x03, 0x60, 0x00))
    /**
     * Set by a header for another module; voice frames are then dropped until the next header or
     * end packet.
     */
    @Volatile private var dpRxOtherMod = false
    /**
     * Set when the reflector acknowledges DP_LINK; the timer then resends the login instead of
     * DP_LINK.
     */
    @Volatile private var dpLoginSent = false

    /**
     * 28 bytes: a 4-byte prefix, callsign and module at 4 to 11 (a space if ourMod is blank),
     * zeros, then a fixed ASCII tag at 20 to 27.
     */
    private fun dpLogin(): ByteArray {
        val b = ByteArray(28)
        b[0] = 0x1C.toByte(); b[1] = 0xC0.toByte(); b[2] = 0x04; b[3] = 0x00
        (padCall(call, 7) + (if (ourMod != ' ') ourMod.code.toByte() else 0x20.toByte()))
            .copyInto(b, 4, 0, 8)
        "DV019999".toByteArray(Charsets.US_ASCII).copyInto(b, 20)
        return b
    }

    private fun dpHandle(d: ByteArray, n: Int) {
        // DPlus frames carry "DSVT" at offset 2, after a two-byte prefix whose first byte gives
        // the frame kind and also the minimum length checked below.
        if (n >= 6 && d[2] == 'D'.code.toByte() && d[3] == 'S'.code.toByte()
            && d[4] == 'V'.code.toByte() && d[5] == 'T'.code.toByte()) {
            when ((d[0].toInt() and 0xFF)) {
                0x3A -> {                                   // header
                    if (n < 0x3A) return
                    // ignore streams for other modules on the reflector
                    val t = d[27]
                    // Byte 27 holds the module letter; a blank reflMod accepts every stream.
                    dpRxOtherMod = reflMod != ' ' && t != reflMod.code.toByte()
                    if (!dpRxOtherMod) {
                        _lastRxMs = System.currentTimeMillis(); keyed = true
                        // Offset 44 is where dpStartTx places the sender's callsign: radio header
                        // at 17 plus 27.
                        rxCall = String(d, 8 + 36, 8, Charsets.US_ASCII).trim()
                    }
                }
                0x1D -> {                                   // voice frame
                    if (n < 0x1D || dpRxOtherMod) return
                    _lastRxMs = System.currentTimeMillis(); keyed = true
                    // AMBE at 17 to 25, where dpSendVoice writes it.
                    val pcm = Ambe3000.decode(d.copyOfRange(17, 17 + 9))
                    if (pcm != null) NativeCore.audioPlayPcm(TX_OWNER, pcm)
                }
                // An end packet also clears the module filter for the next stream.
                0x20 -> if (n >= 0x20) { dpRxOtherMod = false; keyed = false; rxCall = "" }   // end
            }
            return
        }
        // Five-byte replies have the shape of DP_LINK and DP_UNLINK, whose last byte is 1 or 0.
        if (n == 5) {
            if ((d[4].toInt() and 0xFF) == 1) {         // ACK
                dpLoginSent = true
                runCatching { sock?.send(toPacket(dpLogin())) }   // send the real login
            } else if ((d[4].toInt() and 0xFF) == 0) stop()       // disconnect
            return
        }
        if (n == 8) {
            // Any other 8-byte reply is taken as a refusal.
            if (String(d, 4, 4, Charsets.US_ASCII) == "OKRW") { up = true; stateText = "linked" }
            else { stop(); stateText = "refused (BUSY)" }
            return
        }
    }

    /**
     * Builds a 58-byte header frame: 14 fixed bytes, stream id at 14 and 15, then a 41-byte radio
     * header at 17, which fills the frame exactly.
     */
    private fun dpStartTx() {           // 5 header frames
        val hdr = bytesOf(intArrayOf(0x3A, 0x80, 0x44, 0x53, 0x56, 0x54, 0x10, 0x00, 0x00,
            0x00, 0x20, 0x00, 0x01, 0x02))
        val f = hdr + ByteArray(0x3A - hdr.size)
        f[14] = (txId and 0xFF).toByte()
        f[15] = ((txId shr 8) and 0xFF).toByte()
        f[16] = 0x80.toByte()
        val dstr = ByteArray(41)
        // reflector name + our module, or our own callsign + 'G' when no
        // reflector name is set
        (if (reflName.isBlank()) (padCall(call, 7) + 'G'.code.toByte())
            else (padCall(reflName, 7) + (if (ourMod != ' ') ourMod.code.toByte()
                else 0x20.toByte())))
            .copyInto(dstr, 3)
        (padCall(call, 7) + reflMod.code.toByte()).copyInto(dstr, 11)
        padCall("CQCQCQ", 8).copyInto(dstr, 19)
        padCall(call, 8).copyInto(dstr, 27)
        padCall("", 4).copyInto(dstr, 35)
        // The checksum covers the first 39 header bytes and goes into 39 and 40, low byte first.
        pfcs(dstr, 0, 39).also {
            dstr[39] = (it and 0xFF).toByte(); dstr[40] = ((it shr 8) and 0xFF).toByte() }
        dstr.copyInto(f, 17)
        // Sent five times; failed sends are ignored.
        repeat(5) { runCatching { sock?.send(toPacket(f)) } }
    }

    /**
     * 29-byte frame: AMBE at 17 to 25, then three trailer bytes; frames with sequence 0 (stream
     * frames 0, 21, 42 and so on) get their own trio.
     */
    private fun dpSendVoice(ambe9: ByteArray) {
        val hdr = bytesOf(intArrayOf(0x1D, 0x80, 0x44, 0x53, 0x56, 0x54, 0x20, 0x00, 0x00,
            0x00, 0x20, 0x00, 0x01, 0x02))
        val f = hdr + ByteArray(0x1D - hdr.size)
        f[14] = (txId and 0xFF).toByte()
        f[15] = ((txId shr 8) and 0xFF).toByte()
        f[16] = (txSeq and 0xFF).toByte()
        ambe9.copyInto(f, 17, 0, 9)
        val slow = if (txSeq == 0) intArrayOf(0x55, 0x2D, 0x16) else intArrayOf(0x16, 0x29, 0xF5)
        for (i in 0 until 3) f[17 + 9 + i] = slow[i].toByte()
        txSeq = (txSeq + 1) % 21
        runCatching { sock?.send(toPacket(f)) }
    }

    /**
     * 32-byte end frame with 0x40 set in the sequence byte and a fixed 15-byte tail at 17, sent
     * three times.
     */
    private fun dpEndTx() {
        val hdr = bytesOf(intArrayOf(0x20, 0x80, 0x44, 0x53, 0x56, 0x54, 0x20, 0x00, 0x81,
            0x00, 0x20, 0x00, 0x01, 0x02))
        val f = hdr + ByteArray(0x20 - hdr.size)
        f[14] = (txId and 0xFF).toByte()
        f[15] = ((txId shr 8) and 0xFF).toByte()
        f[16] = (txSeq or 0x40).toByte()
        bytesOf(intArrayOf(0x55, 0xC8, 0x7A, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55,
            0x55, 0x55, 0x55, 0x25, 0x1A, 0xC6)).copyInto(f, 17)
        repeat(3) { runCatching { sock?.send(toPacket(f)) } }
    }

    /** Called with on=true on PTT-down: opens the mic and streams AMBE;
     *  on=false ends the transmission. */
    fun setTalking(ctx: Context?, on: Boolean) {
        // Ignored unless the link is up, no transmission is running and NativeCore grants the
        // transmit path.
        if (on) {
            if (up && !txActive && NativeCore.audioAcquireTx(TX_OWNER)) {
                txActive = true
                txThread = thread(isDaemon = true, name = "dstar-tx") { txLoop() }
            }
        } else if (txActive) {
            // Clearing the flag first stops the loop, and the join of up to 500 ms lets the last
            // voice frame go out before the end frames.
            txActive = false
            txThread?.join(500)
            txThread = null
            endTx()
            NativeCore.audioReleaseTx(TX_OWNER)
        }
    }

    private fun txLoop() {
        // Each transmission restarts the sequence and picks a new stream id in 0 to 65534.
        txSeq = 0
        txId = (Math.random() * 65535).toInt()
        startTx()
        val frame = ShortArray(160)                // 20 ms @ 8 kHz
        while (txActive) {
            val got = NativeCore.audioTakeMic(frame)
            // With fewer than 160 samples available there is no full frame yet; the loop polls
            // again after 3 ms.
            if (got < 160) { Thread.sleep(3); continue }
            // If encoding fails, 9 zero bytes are sent so the sequence keeps running.
            val ambe = Ambe3000.encode(frame) ?: ByteArray(9)
            sendVoice(ambe)
        }
    }

    private fun startTx() = when (proto) {
        Proto.DEXTRA -> dexStartTx(); Proto.DCS -> dcsStartTx(); Proto.DPLUS -> dpStartTx() }
    private fun sendVoice(a: ByteArray) { if (txActive) when (proto) {
        Proto.DEXTRA -> dexSendVoice(a)
        Proto.DCS -> runCatching { sock?.send(toPacket(dcsBuildVoice(a, false))) }
        Proto.DPLUS -> dpSendVoice(a)
    } }
    /**
     * The DCS end is one voice frame with the end flag and fixed AMBE bytes, sent three times.
     */
    private fun endTx() = when (proto) {
        Proto.DEXTRA -> dexEndTx()
        Proto.DCS -> {
            val b = dcsBuildVoice(bytesOf(intArrayOf(0x9E,0x8D,0x32,0x88,0x26,0x1A,0x3F,0x61,0xE8)), true)
            repeat(3) { runCatching { sock?.send(toPacket(b)) } }
        }
        Proto.DPLUS -> dpEndTx()
    }

    /**
     * 56-byte header in the layout dexHandle reads: type 0x10, stream id at 12 and 13, radio
     * header at 15 to 53 and its checksum at 54 and 55, low byte first.
     */
    private fun dexStartTx() {                     // 3 header packets
        val f = ByteArray(56)
        "DSVT".toByteArray().copyInto(f, 0); f[4] = 0x10
        f[8] = 0x20; f[9] = 0x00; f[10] = 0x01; f[11] = 0x02
        f[12] = (txId and 0xFF).toByte(); f[13] = ((txId shr 8) and 0xFF).toByte()
        f[14] = 0x80.toByte()
        padCall(call, 7).copyInto(f, 18)
        f[18 + 7] = 'G'.code.toByte()
        padCall(call, 7).copyInto(f, 26)
        f[26 + 7] = reflMod.code.toByte()
        padCall("CQCQCQ", 8).copyInto(f, 34)
        padCall(call, 8).copyInto(f, 42)
        padCall("", 4).copyInto(f, 50)
        pfcs(f, 15, 39).also { f[54] = (it and 0xFF).toByte(); f[55] = ((it shr 8) and 0xFF).toByte() }
        repeat(3) { runCatching { sock?.send(toPacket(f)) } }
    }

    /**
     * 27-byte frame: sequence at 14, AMBE at 15 to 23 and three trailer bytes; frames with
     * sequence 0 get a different trio.
     */
    private fun dexSendVoice(ambe9: ByteArray) {
        val f = ByteArray(27)
        "DSVT".toByteArray().copyInto(f, 0); f[4] = 0x20
        f[8] = 0x20; f[9] = 0x00; f[10] = 0x01; f[11] = 0x02
        f[12] = (txId and 0xFF).toByte(); f[13] = ((txId shr 8) and 0xFF).toByte()
        f[14] = txSeq.toByte()
        ambe9.copyInto(f, 15, 0, 9)
        if (txSeq == 0) { f[24] = 0x55; f[25] = 0x2D; f[26] = 0x16 }
        else { f[24] = 0x16; f[25] = 0x29; f[26] = 0xF5.toByte() }
        txSeq = (txSeq + 1) % 21
        runCatching { sock?.send(toPacket(f)) }
    }

    /**
     * Same 27-byte shape, with 0x40 added to the sequence byte and a fixed 12-byte tail at 15;
     * sent three times.
     */
    private fun dexEndTx() {
        val f = ByteArray(27)
        "DSVT".toByteArray().copyInto(f, 0); f[4] = 0x20
        f[8] = 0x20; f[9] = 0x00; f[10] = 0x01; f[11] = 0x02
        f[12] = (txId and 0xFF).toByte(); f[13] = ((txId shr 8) and 0xFF).toByte()
        f[14] = (txSeq or 0x40).toByte()
        bytesOf(intArrayOf(0x55,0xC8,0x7A,0x00,0,0,0,0,0,0x25,0x1A,0xC6)).copyInto(f, 15)
        repeat(3) { runCatching { sock?.send(toPacket(f)) } }
    }
}
