package se.lornefen.darthvader

import android.content.Context
import java.io.File

internal fun applySettingsAndAutostart(appCtx: Context) {
    val identityPrefs = appCtx.getSharedPreferences("identity", Context.MODE_PRIVATE)
    val dmrPrefs = appCtx.getSharedPreferences("dmr", Context.MODE_PRIVATE)
    // The log file path is set before logging is enabled or anything else runs.
    runCatching { NativeCore.logSetFile(File(appCtx.filesDir, "events.log").absolutePath) }
    // Verbose logging is opt-in and default OFF.
    runCatching { NativeCore.logSetEnabled(dmrPrefs.getBoolean("debug_log", false)) }
    // Per-channel audio gains — applied before the link starts.
    runCatching { NativeCore.audioSetSpkGain(dmrPrefs.getFloat("spk_gain", 1f)) }
    runCatching { NativeCore.audioSetMicGain(dmrPrefs.getFloat("mic_gain", 1f)) }
    // Audio-focus hold (s), pushed before any link starts.
    runCatching {
        // Defaults to 30 s when never saved.
        NativeCore.audioFocusSetHoldSecs(dmrPrefs.getInt("audio_focus_hold_s", 30))
    }
    // Rx-rate jitter-buffer preference.
    runCatching { Net.applyRxJitter(appCtx) }
    // Voice DSP chain. Applied BEFORE any autostart below.
    runCatching { AudioFilters.apply(appCtx) }
    // Start network watching before any link is autostarted.
    runCatching { Net.startWatching(appCtx) }
    // Re-apply saved audio priorities.
    runCatching { AudioPrio.applyAll(appCtx) }
    // Restore the operator's saved audio-route choice.
    runCatching { AudioRoute.applySaved(appCtx) }
    // Autostart persisted links from persisted settings.
    val identities = loadIdentities(identityPrefs)
    // Identities are loaded once and shared by every DMR peer.
    autostart(appCtx, "dmr") { startDmrLink(appCtx, it, identities) }
    autostart(appCtx, "svx") { startSvxLink(appCtx, it) }
    // APRS-IS, started only when enabled in its config.
    runCatching { if (AprsIs.config(appCtx).enabled) AprsIs.start(appCtx) }
    autostart(appCtx, "allstar") { AllStarLinks.start(appCtx, it) }
    autostart(appCtx, "ysf") { YsfLinks.start(appCtx, it) }
    autostart(appCtx, "nxdn") { NxdnLinks.start(appCtx, it) }
    autostart(appCtx, "m17") { M17Links.start(appCtx, it) }
    // DAPNET pager, started only when enabled in its config.
    runCatching { if (Dapnet.config(appCtx).enabled) Dapnet.start(appCtx) }
    // Phone accounts: every saved SIP account is registered (PhoneScreenRegistration does the same).
    runCatching { SipStore.registerAll(appCtx) }
    autostart(appCtx, "p25") { P25Links.start(appCtx, it) }
    autostart(appCtx, "dstar") { DStar.start(appCtx, it) }
    // EchoLink reconnect (its own prefs domain — sets the account, then goes online).
    runCatching {
        val ep = appCtx.getSharedPreferences("echolink", Context.MODE_PRIVATE)
        if (ep.getBoolean("autoconnect", false)) echoGoOnline(ep)
    }
}

/** Sets the EchoLink account from its "echolink" prefs, goes online and refreshes the stations. */
internal fun echoGoOnline(ep: android.content.SharedPreferences) {
    // The callsign is uppercased and trimmed, the same way pollIncoming builds myCall to skip
    // its own chat lines.
    NativeCore.echoSetAccount(
        (ep.getString("callsign", "") ?: "").uppercase().trim(),
        ep.getString("password", "") ?: "",
        ep.getString("description", "") ?: "",
        ep.getString("servers", "servers.echolink.org") ?: "servers.echolink.org")
    // The account must be set before going online; the station list is refreshed only
    // after that.
    NativeCore.echoGoOnline()
    NativeCore.echoRefreshStations()
}

/**
 * Reads the domain's "peers" list and starts only entries whose "autoconnect" is exactly "true".
 * The outer runCatching covers an unreadable list; the inner one keeps one failing peer from
 * stopping the rest.
 */
private fun autostart(
    ctx: Context,
    domain: String,
    start: (Map<String, String>) -> Unit,
) {
    runCatching {
        val p = ctx.getSharedPreferences(domain, Context.MODE_PRIVATE)
        loadList(p, "peers")
            .filter { it["autoconnect"] == "true" }
            .forEach { peer -> runCatching { start(peer) } } // one failure never blocks the rest
    }
}
