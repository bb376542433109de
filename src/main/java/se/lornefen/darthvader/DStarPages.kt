/*
 * Builds the D-STAR operate page and the D-STAR settings editor. The operate page redraws itself
 * on a 300 ms tick and shows at most one link row, for the entry last started from this page or
 * else the last autoconnect peer. It also has a push-to-talk surface that keys DStar for as long
 * as a finger is down. The settings page edits the "dstar" peer list, and a reflector picker fills
 * in the protocol, host, port and reflector name from HostLists. startedLabel lives at file level,
 * so it lasts across recompositions and page changes for the life of the process.
 */
package se.lornefen.darthvader

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** Default port per protocol, as DStar and HostLists use them. */
private val PROTO_PORT = linkedMapOf("DExtra" to 30001, "DCS" to 30051, "DPlus" to 20001)

/** The entry DStar was last started for from this page (DStar runs one link at a time). */
private var startedLabel: String? = null

/**
 * Reads DStar's state text directly, so a counter is what makes it recompose often enough to keep
 * that text current.
 */
@Composable
internal fun DStarOperatePage() {
    val ctx = LocalContext.current
    val tick = remember { mutableIntStateOf(0) }
    val talking = remember { mutableStateOf(false) }
    // Bumps the tick every 300 ms for as long as the page is composed, and stops when the page
    // leaves composition.
    LaunchedEffect(Unit) { while (true) { delay(300); tick.intValue++ } }
    // Reading the counter here subscribes the page to it, so every increment recomposes it and
    // reads DStar.stateText again.
    tick.intValue
    val state = DStar.stateText
    // Without a start from this page, the link up is the autostarted one.
    val label = startedLabel ?: loadList(ctx.getSharedPreferences("dstar", Context.MODE_PRIVATE), "peers")
        .lastOrNull { it["autoconnect"] == "true" }?.get("label")
    // The map has at most one entry, label to state, and it is empty while DStar is idle or when
    // no label is known. Connect stops any running link before it starts the new one, and both
    // actions bump the tick so the row updates without waiting for the next 300 ms.
    LinkRows(
        "dstar",
        if (state != "idle" && label != null) mapOf(label to state) else emptyMap(),
        onConnect = { DStar.stop(); startedLabel = it["label"]; DStar.start(ctx, it); tick.intValue++ },
        onDisconnect = { DStar.stop(); tick.intValue++ },
    )
    Text("D-STAR: $state", style = MaterialTheme.typography.bodyMedium)
    Text("AMBE: ${Ambe3000.status}", style = MaterialTheme.typography.bodyMedium)
    Surface(
        color = if (talking.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
        shape = MaterialTheme.shapes.large,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(72.dp).pointerInput(Unit) {
            // Keys on press and suspends in tryAwaitRelease until the finger lifts or the gesture
            // is cancelled. Both outcomes fall through to the unkey line, so a cancelled press
            // still stops talking.
            detectTapGestures(onPress = {
                DStar.setTalking(ctx, true); talking.value = true
                tryAwaitRelease()
                DStar.setTalking(ctx, false); talking.value = false
            })
        },
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(if (talking.value) "Talking…" else "Push to talk", color = MaterialTheme.colorScheme.onPrimary)
        }
    }
    // While DStar.keyed is true, the banner shows DStar.rxCall as Talker renders it for D-STAR.
    if (DStar.keyed) Talker.callsign(ctx, "D-STAR", DStar.rxCall).let { RxBanner(it.spoken, it.visual) }
}

@Composable
internal fun DStarSettings(guard: DirtyGuard) {
    val ctx = LocalContext.current
    // The entry keeps "host:port" under host, as DStar.start reads it.
    PeerListSection("D-STAR", "dstar", guard, ::splitHostForm, ::joinHostForm) { form ->
        val menu = remember { mutableStateOf(false) }
        // Holds the name of the protocol whose reflector picker is open, or null while no picker
        // is shown.
        val list = remember { mutableStateOf<String?>(null) }
        // Builds the editor and invokes it at once. Defaults are DExtra on 30001 with reflector
        // module B.
        DStarServerEditorContent(form.str("label"), menu, PROTO_PORT, form.str("protocol", "DExtra"),
            form.str("port", "30001"), form.str("host"), form.str("reflMod", "B"), form.str("ourMod"),
            form.str("reflName"), form.bool("autoconnect"))()
        Row { listOf("DExtra", "DPlus", "DCS", "XLX").forEach { TextButton({ list.value = it }) { Text(it) } } }
        list.value?.let { name ->
            val hosts = if (name == "XLX") HostLists.xlx(ctx) else HostLists.dstar(ctx, name)
            // The reflector name is the picked label, upper-cased and cut to 8 characters, so
            // "ref001abc" becomes "REF001AB". The entry label is only filled in when it is blank,
            // which keeps a name the user typed.
            PickFromListDialog("$name reflectors",
                hosts.map { it.item() },
                onPick = { h ->
                    // XLX reflectors are reached over DExtra (port 30001).
                    form.str("protocol").value = if (name == "XLX") "DExtra" else name
                    form.str("host").value = h["host"].orEmpty()
                    form.str("port").value = h["port"].orEmpty()
                    form.str("reflName").value = h["label"].orEmpty().uppercase().take(8)
                    if (form.str("label").value.isBlank()) form.str("label").value = h["label"].orEmpty()
                },
                onClose = { list.value = null })
        }
    }
    // The mapping upper-cases and trims the callsign, so " sm0abc " becomes "SM0ABC".
    PrefTextField("dstar", "callsign", "D-STAR callsign (blank: account callsign)", { it.uppercase().trim() })
}
