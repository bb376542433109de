package se.lornefen.darthvader

import android.content.Context

/** M17 reflector links: start and stop in the engine. */
object M17Links {

    /** entry keys: label, host ("host[:port]"), module. */
    fun start(ctx: Context, s: Map<String, String>) {
        val label = s["label"].orEmpty()
        if (label.isBlank()) return
        val hp = s["host"].orEmpty().trim().split(":")
        // A host without a port, or with an unparsable one, passes port 0.
        NativeCore.m17Start(
            label, hp.getOrElse(0) { "" }, hp.getOrNull(1)?.toIntOrNull() ?: 0,
            CheckIn.callsign(ctx), s["module"].orEmpty())
        ChainStore.push(ctx, "M17", label)
    }

    fun stop(label: String) { NativeCore.m17Stop(label) }
    fun stopAll() { NativeCore.m17StopAll() }
}
