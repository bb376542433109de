package se.lornefen.darthvader

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Build
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber

/**
 * AMBE-3000 vocoder client over a USB-serial stick (460800 8N1).
 * decode: 9-byte D-STAR AMBE frame -> PCM samples; encode: PCM samples -> AMBE bits.
 */
object Ambe3000 {
    /**
     * Volatile so isOpen sees the latest port from any thread; every assignment to it happens
     * under lock.
     */
    @Volatile private var port: UsbSerialPort? = null
    private val lock = Object()
    @Volatile var status = "no stick"; private set
    val isOpen get() = port != null

    /**
     * Open the stick if present. Serialized by [lock] so concurrent callers
     * cannot open the port twice. While USB permission is missing it requests
     * it and returns false.
     */
    fun open(ctx: Context): Boolean = synchronized(lock) {
        // Returning early stops repeated calls from reopening and reconfiguring a port that is
        // already open.
        if (port != null) return true
        val mgr = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
        val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(mgr)
        if (drivers.isEmpty()) { status = "no AMBE stick found"; return false }
        val dev = drivers[0].device
        if (!mgr.hasPermission(dev)) {
            // From API 31 a PendingIntent must declare its mutability; it is left mutable so the
            // system can add the grant result extras.
            val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            val pi = PendingIntent.getBroadcast(ctx, 0, Intent(ACTION_PERM).setPackage(ctx.packageName), flags)
            mgr.requestPermission(dev, pi)
            // Nothing here retries, so the caller must call open again once permission is granted.
            status = "waiting for USB permission…"; return false
        }
        val conn = mgr.openDevice(dev) ?: run { status = "cannot open USB device"; return false }
        val p = drivers[0].ports[0]
        return try {
            p.open(conn); p.setParameters(460800, 8, 1, UsbSerialPort.PARITY_NONE)
            // port is set before reset and setRateDStar because write and readPacket go through
            // port. Their replies are not checked, so status still becomes "ready".
            port = p; reset(); setRateDStar(); status = "ready"; true
        } catch (e: Exception) {
            status = "open failed: ${e.message}"
            try { p.close() } catch (_: Throwable) {}
            port = null; false
        }
    }

    fun close() = synchronized(lock) { try { port?.close() } catch (_: Throwable) {} ; port = null; status = "closed" }

    /**
     * Write errors are swallowed, so a lost request shows up as readPacket timing out and the
     * caller getting null.
     */
    private fun write(b: ByteArray) { try { port?.write(b, 200) } catch (_: Throwable) {} }

    /** Read until we see a complete packet header 'a' with our type; return payload or null. */
    private fun readPacket(wantType: Int, timeoutMs: Int): ByteArray? {
        val p = port ?: return null
        val acc = ArrayList<Byte>(512)
        val buf = ByteArray(512)
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Short 30 ms reads keep the loop checking the deadline often.
            val n = try { p.read(buf, 30) } catch (_: Throwable) { 0 }
            if (n > 0) for (i in 0 until n) acc.add(buf[i])
            // scan for packet
            var i = 0
            while (i + 4 <= acc.size) {
                if ((acc[i].toInt() and 0xff) != HDR) { i++; continue }
                // Length is 12 bits (low nibble of byte 1, then byte 2) and counts the payload
                // bytes after the type byte.
                val len = ((acc[i + 1].toInt() and 0x0f) shl 8) or (acc[i + 2].toInt() and 0xff)
                val total = 4 + len // byte0 + len(2) + type(1) + payload
                // The partial packet stays in acc so the next read can complete it.
                if (i + total > acc.size) break // incomplete, wait
                val type = acc[i + 3].toInt() and 0xff
                if (type == wantType) {
                    return ByteArray(len) { acc[i + 4 + it] }
                }
                // Complete packets of another type are skipped whole, so their payload bytes are
                // never taken for a header.
                i += total
            }
        }
        return null
    }

    private fun reset() { write(byteArrayOf(HDR.toByte(), 0x00, 0x01, T_CONTROL.toByte(), 0x33)); readPacket(T_CONTROL, 300) }
    private fun setRateDStar() {
        val cmd = ArrayList<Int>()
        cmd.add(0x40) // PKT_RATET
        cmd.addAll(listOf(0x05, 0, 0)); cmd.addAll(listOf(0x06, 0, 0))
        cmd.addAll(listOf(0x32, 0x00)); cmd.add(0x0A)
        RATEP_AMBE.forEach { cmd.add(it) }
        cmd.addAll(listOf(0x15, 0, 0)); cmd.addAll(listOf(0x16, 0, 0)); cmd.addAll(listOf(0x4B, 0, 0))
        cmd.addAll(listOf(0x0B, 0x03))
        val b = ByteArray(cmd.size + 4)
        // Only byte 2 carries the length, so cmd must stay under 256 bytes; it is 33 now.
        b[0] = HDR.toByte(); b[1] = 0x00; b[2] = cmd.size.toByte(); b[3] = T_CONTROL.toByte()
        cmd.forEachIndexed { i, v -> b[4 + i] = v.toByte() }
        write(b); readPacket(T_CONTROL, 600)
    }

    /** 9-byte D-STAR ambe -> PCM samples. */
    fun decode(ambe9: ByteArray): ShortArray? = synchronized(lock) {
        // Holding lock across write and read stops one thread from taking another thread's reply.
        if (port == null) return null
        // channel packet: channel-data field, 72 bits, then the AMBE frame
        val len = ambe9.size + 2
        // Example: 9 AMBE bytes give len 11 (field id, bit count, 9 bytes) and a 15-byte packet.
        val b = ByteArray(ambe9.size + 6)
        b[0] = HDR.toByte(); b[1] = ((len shr 8) and 0xff).toByte(); b[2] = (len and 0xff).toByte(); b[3] = T_CHANNEL.toByte()
        // 0x48 is 72, the bit count of a 9-byte frame.
        b[4] = PKT_CHAND.toByte(); b[5] = 0x48
        ambe9.copyInto(b, 6)
        write(b)
        val p = readPacket(T_SPEECH, 60) ?: return null
        if (p.size < 2) return null
        // p[0] is the field id and p[1] the sample count, followed by two big-endian bytes per
        // sample.
        val samples = p[1].toInt() and 0xff
        val out = ShortArray(samples)
        for (i in 0 until samples) out[i] = (((p[2 + i * 2].toInt() and 0xff) shl 8) or (p[3 + i * 2].toInt() and 0xff)).toShort()
        return out
    }

    /** 160 int16 PCM -> D-STAR ambe bytes. */
    fun encode(pcm160: ShortArray): ByteArray? = synchronized(lock) {
        if (port == null) return null
        // speech packet: speech-data field, sample count, then big-endian samples
        val len = pcm160.size * 2 + 2
        // Example: 160 samples give len 322, split as 0x01 and 0x42, and a 326-byte packet.
        val b = ByteArray(pcm160.size * 2 + 6)
        b[0] = HDR.toByte(); b[1] = ((len shr 8) and 0xff).toByte(); b[2] = (len and 0xff).toByte(); b[3] = T_SPEECH.toByte()
        // The count takes a single byte, so a call can send at most 255 samples.
        b[4] = PKT_SPEECHD.toByte(); b[5] = pcm160.size.toByte()
        for (i in pcm160.indices) { b[6 + 2 * i] = ((pcm160[i].toInt() shr 8) and 0xff).toByte(); b[7 + 2 * i] = (pcm160[i].toInt() and 0xff).toByte() }
        write(b)
        val p = readPacket(T_CHANNEL, 60) ?: return null
        if (p.size < 2) return null
        val bits = p[1].toInt()
        // Bit count rounded up to whole bytes and capped at what the payload holds; 72 bits give 9
        // bytes.
        val out = ByteArray(((bits + 7) / 8).coerceAtMost(p.size - 2))
        System.arraycopy(p, 2, out, 0, out.size)
        return out
    }

    // field ids inside packets
    private const val PKT_SPEECHD = 0   // speech data (PCM samples)
    private const val PKT_CHAND   = 1   // channel data (AMBE bits)
    // packet type bytes on the wire
    private const val T_CONTROL = 0            // control reply (reset / rate confirm)
    private const val T_CHANNEL = 1            // channel packet (AMBE bits)
    private const val T_SPEECH  = 2            // speech packet (PCM samples)
    private const val HDR = 0x61

    // D-STAR AMBE rate parameters.
    private val RATEP_AMBE = intArrayOf(0x01,0x30,0x07,0x63,0x40,0x00,0x00,0x00,0x00,0x00,0x00,0x48)

    private const val ACTION_PERM = "se.lornefen.darthvader.USB_PERMISSION"
}
