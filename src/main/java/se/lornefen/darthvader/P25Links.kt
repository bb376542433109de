package se.lornefen.darthvader

import android.content.Context

/** P25 reflector links: start and stop in the engine. */
object P25Links {

    /** entry keys: label, host ("host[:port]"), tg. The radio ID is the first identity's DMR ID. */
    fun start(ctx: Context, s: Map<String, String>) {
        val label = s["label"].orEmpty()
        if (label.isBlank()) return
        val hp = s["host"].orEmpty().trim().split(":")
        val rid = Aprs.loadIds(ctx.getSharedPreferences("identity", Context.MODE_PRIVATE))
            .firstOrNull()?.get("dmrId")?.trim()?.toIntOrNull() ?: 0
        NativeCore.p25Start(
            label, hp.getOrElse(0) { "" }, hp.getOrNull(1)?.toIntOrNull() ?: 0,
            CheckIn.callsign(ctx), s["tg"]?.toIntOrNull() ?: 0, rid)
        ChainStore.push(ctx, "P25", label)
    }

    fun stop(label: String) { NativeCore.p25Stop(label) }
    fun stopAll() { NativeCore.p25StopAll() }
}
