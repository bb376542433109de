package se.lornefen.darthvader

import android.content.Context
import android.content.SharedPreferences

/** The DMR identities, with Aprs's legacy single-identity fallback. */
fun loadIdentities(prefs: SharedPreferences): List<Map<String, String>> = Aprs.loadIds(prefs)

/**
 * Starts one saved DMR entry (the DMR editor's keys) through DmrService. The identity is the one
 * whose label matches the entry's "identity", else the first; an ESSID above 0 is appended to the
 * DMR ID as two digits (id * 100 + essid).
 */
fun startDmrLink(ctx: Context, peer: Map<String, String>, identities: List<Map<String, String>>) {
    val label = peer["label"].orEmpty()
    if (label.isBlank()) return
    val ident = identities.firstOrNull { it["label"] == peer["identity"] }
        ?: identities.firstOrNull() ?: emptyMap()
    val dmrId = ident["dmrId"]?.trim()?.toLongOrNull() ?: 0L
    val essid = ident["essid"]?.trim()?.toIntOrNull() ?: 0
    // A blank jitter field falls back to the app-wide start value.
    val jitter = (if (Net.isMobile(ctx)) peer["rxJitterMobile"] else peer["rxJitterWifi"])
        ?.toIntOrNull() ?: Net.rxJitterStart(ctx)
    DmrService.start(
        ctx,
        server = label,
        host = peer["server"].orEmpty().trim(),
        port = peer["port"]?.toIntOrNull() ?: 62031,
        peerId = if (essid > 0) dmrId * 100 + essid else dmrId,
        password = peer["password"].orEmpty(),
        callsign = ident["callsign"].orEmpty(),
        software = peer["softwareName"].orEmpty(),
        version = peer["versionString"].orEmpty(),
        duplex = peer["duplex"] == "true",
        colorCode = peer["colorCode"]?.toIntOrNull() ?: 1,
        ts1Tg = peer["ts1"]?.toLongOrNull() ?: 0L,
        ts2Tg = peer["ts2"]?.toLongOrNull() ?: 0L,
        rxJitterMs = jitter,
    )
}

/** Starts one saved SvxLink entry (the SvxLink editor's keys) in the engine. */
fun startSvxLink(ctx: Context, peer: Map<String, String>) {
    val label = peer["label"].orEmpty()
    if (label.isBlank()) return
    NativeCore.svxStart(
        label,
        peer["server"].orEmpty().trim(),
        peer["port"]?.toIntOrNull() ?: 5300,
        peer["callsign"].orEmpty().trim().ifBlank { CheckIn.callsign(ctx) },
        peer["protocol"] ?: "v2",
        peer["authKey"].orEmpty(),
        peer["certEmail"].orEmpty(),
        peer["certDesc"].orEmpty(),
        peer["tg"]?.toIntOrNull() ?: 0,
        peer["monitorTgs"].orEmpty(),
        peer["hangSecs"]?.toIntOrNull() ?: 0,
        peer["nodeInfo"].orEmpty(),
        peer["fullDuplex"] == "true",
        peer["txMode"] ?: "ptt")
    ChainStore.push(ctx, "SvxLink", label)
}
