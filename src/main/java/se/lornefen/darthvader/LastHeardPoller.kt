package se.lornefen.darthvader

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** One place that polls every modality's state and folds the activity into
 *  the shared Last Heard store, once a second. Failures of a single pass are swallowed. */
internal suspend fun pollLastHeard(context: Context) {
    while (true) {
        withContext(Dispatchers.IO) { runCatching { pollStep(context) } }
        delay(1_000)
    }
}

private fun pollStep(context: Context) {
    // DMR.
    for (line in NativeCore.dmrConnectedList().split('\n')) {
        if (line.isBlank()) continue
        val label = line.substringBefore('\t')
        LastHeardStore.merge(context, "DMR", label, NativeCore.dmrLastHeard(label))
    }
    // SvxLink.
    for (line in NativeCore.svxConnectedList().split('\n')) {
        if (line.isBlank()) continue
        val label = line.substringBefore('\t')
        LastHeardStore.mergeCall(context, "SvxLink", label, NativeCore.svxLastHeard(label))
    }
    // C4FM: current network talker per configured peer.
    for (label in peerLabels(context, "ysf")) {
        NativeCore.ysfTalker(label).trim().takeIf { it.isNotBlank() }
            ?.let { LastHeardStore.noteVoice(context, "YSF", label, 0, it) }
    }
    // M17: source callsign last heard, per configured peer.
    for (label in peerLabels(context, "m17")) {
        NativeCore.m17Talker(label).trim().takeIf { it.isNotBlank() }
            ?.let { LastHeardStore.noteVoice(context, "M17", label, 0, it) }
    }
    // NXDN / P25: current network talker ID per configured peer; 0 means nobody.
    for (label in peerLabels(context, "nxdn")) {
        NativeCore.nxdnTalker(label).takeIf { it != 0 }
            ?.let { LastHeardStore.noteVoice(context, "NXDN", label, it) }
    }
    for (label in peerLabels(context, "p25")) {
        NativeCore.p25Talker(label).takeIf { it != 0 }
            ?.let { LastHeardStore.noteVoice(context, "P25", label, it) }
    }
    // IAX / AllStar.
    for (line in NativeCore.iaxConnectedList().split('\n')) {
        if (line.isBlank()) continue
        val cols = line.split('\t')
        val label = cols.getOrNull(0).orEmpty()
        if (label.isBlank()) continue
        if (cols.getOrNull(3) == "1") {
            val node = NativeCore.iaxTargetNode(label)
            val named = AllStarDb.nameFor(node).ifBlank { if (node.isNotBlank()) "node $node" else "keyed" }
            LastHeardStore.noteVoice(context, "AllStar", label, 0, named)
        }
    }
    // D-STAR: the current talker, attributed to the first configured peer.
    if (DStar.keyed && DStar.rxCall.isNotBlank()) {
        val peerLabel = peerLabels(context, "dstar").firstOrNull().orEmpty()
        LastHeardStore.noteVoice(context, "D-STAR", peerLabel, 0, DStar.rxCall.trim())
    }
    // EchoLink.
    if (NativeCore.echoQsoState() == 2) {
        NativeCore.echoQsoPeer().trim().takeIf { it.isNotBlank() }
            ?.let { LastHeardStore.noteVoice(context, "EchoLink", "", 0, it) }
    }
}

/** The configured peer labels for a modality namespace, read off its SharedPrefs. */
private fun peerLabels(context: Context, domain: String): List<String> {
    val prefs = context.getSharedPreferences(domain, Context.MODE_PRIVATE)
    return loadList(prefs, "peers").mapNotNull { it["label"]?.takeIf(String::isNotBlank) }
}
