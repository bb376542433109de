/*
 * Starts and stops NXDN channel links in the native engine from an entry map, loading the vocoder
 * firmware images from assets before the first start. Callsign and radio ID come from the "nxdn"
 * preferences, and an empty callsign falls back to CheckIn's. After nxdnStart returns, the label
 * is pushed to ChainStore under "NXDN".
 */
package se.lornefen.darthvader

import android.content.Context
import java.util.Locale

/**
 * NXDN-kanallänkar: start och stopp i motorn.
 */
object NxdnLinks {

    @Volatile private var fwLoaded = false
    /** Vocoder-firmware från assets; laddas i motorn en gång. */
    private fun ensureFirmware(ctx: Context) {
        // fwLoaded is set only after both images are read and handed over, so a failed load leaves
        // it false and the next start retries.
        if (fwLoaded) return
        try {
            val img = ctx.assets.open("vocoder_fw/md380fw.img").use { it.readBytes() }
            val ram = ctx.assets.open("vocoder_fw/md380ram.img").use { it.readBytes() }
            NativeCore.nxdnSetVocoderFirmware(img, ram)
            fwLoaded = true
        } catch (_: Throwable) {}
    }

    /** NXDN har eget anropstecken – tomt fält → inloggningen. */
    fun callsign(ctx: Context): String {
        val sp = ctx.getSharedPreferences("nxdn", Context.MODE_PRIVATE)
        val s = sp.getString("callsign", "")?.trim() ?: ""
        return if (s.isNotEmpty()) s.uppercase(Locale.ROOT) else CheckIn.callsign(ctx)
    }

    /** NXDN-ID (RADIO_ID); 0 om tomt eller ogiltigt. */
    fun rid(ctx: Context): Int =
        ctx.getSharedPreferences("nxdn", Context.MODE_PRIVATE)
            .getString("rid", "")?.toIntOrNull() ?: 0

    /** entry-fälten: label, host:port, tg, ran. */
    fun start(ctx: Context, s: Map<String, String>) {
        val label = s["label"].orEmpty()
        // A blank label returns before any firmware or engine work.
        if (label.isBlank()) return
        ensureFirmware(ctx)
        // Splitting "relay:41400" gives host "relay" and port 41400; a missing or non-numeric port
        // becomes 0, as do missing tg and ran values.
        val hp = s["host"].orEmpty().trim().split(":")
        val host = hp.getOrElse(0) { "" }
        val port = hp.getOrNull(1)?.toIntOrNull() ?: 0
        NativeCore.nxdnStart(
            label, host, port, callsign(ctx),
            s["tg"]?.toIntOrNull() ?: 0,
            rid(ctx),
            s["ran"]?.toIntOrNull() ?: 0)
        ChainStore.push(ctx, "NXDN", label)
    }

    fun stop(label: String) { NativeCore.nxdnStop(label) }
    fun stopAll() { NativeCore.nxdnStopAll() }
}
