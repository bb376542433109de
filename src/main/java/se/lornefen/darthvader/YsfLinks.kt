/*
 * Starts and stops named YSF links through NativeCore, loading vocoder firmware images from app
 * assets before a start. start reads the label, host:port, DG-ID values and options from a string
 * map, then passes them with the resolved callsign to the native start call. It then records the
 * label in ChainStore. fwLoaded is set only after both images are read and handed to native code,
 * so later starts skip loading once it has succeeded.
 */
package se.lornefen.darthvader

import android.content.Context
import java.util.Locale

object YsfLinks {

    /**
     * params keys:
     *  label   = "YSF:EXAMPLE-1"
     *  host    = "ysf.example:8003"  (or host only; port optional)
     *  dgidRx  = "7"
     *  dgidTx  = "7"
     *  options = "" (optional)
     */
    fun start(ctx: Context, params: Map<String, String>) {
        val label = params["label"].orEmpty()
        // A missing or blank label returns here, before any firmware load or native call.
        if (label.isBlank()) return

        ensureFirmware(ctx)

        val hostRaw = params["host"].orEmpty().trim()
        val host = hostRaw.split(":").getOrNull(0).orEmpty()
        // The port is the text after the first colon, so "ysf.example" alone or a non-numeric port
        // gives 0.
        val port = hostRaw.split(":").getOrNull(1)?.toIntOrNull() ?: 0

        val cs = callsign(ctx)

        val dgidRx = params["dgidRx"]?.toIntOrNull() ?: 0
        val dgidTx = params["dgidTx"]?.toIntOrNull() ?: 0
        val options = params["options"].orEmpty()

        NativeCore.ysfStart(
            label,
            host,
            port,
            cs,
            options,
            cs,
            cs,
            "ALL",
            dgidTx,
            dgidRx
        )

        ChainStore.push(ctx, "YSF", label)
    }

    fun stop(label: String) {
        NativeCore.ysfStop(label)
    }

    fun stopAll() {
        NativeCore.ysfStopAll()
    }

    @Volatile private var fwLoaded = false

    private fun ensureFirmware(ctx: Context) {
        if (fwLoaded) return
        // Load failures are ignored; loading is retried on the next start.
        runCatching {
            val img = ctx.assets.open("vocoder_fw/md380fw.img").use { it.readBytes() }
            val ram = ctx.assets.open("vocoder_fw/md380ram.img").use { it.readBytes() }
            NativeCore.ysfSetVocoderFirmware(img, ram)
            fwLoaded = true
        }
    }

    fun callsign(ctx: Context): String {
        val sp = ctx.getSharedPreferences("ysf", Context.MODE_PRIVATE)
        val saved = sp.getString("callsign", "")?.trim().orEmpty()
        return if (saved.isNotEmpty()) saved.uppercase(Locale.ROOT) else CheckIn.callsign(ctx)
    }
}
