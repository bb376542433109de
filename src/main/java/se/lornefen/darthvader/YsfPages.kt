/*
 * Builds the YSF operate page, the YSF settings section and a generic text preference field on top
 * of shared helpers. The operate page polls the native core for connected links and shows one row
 * per peer saved in the "ysf" prefs. Each row edits its DG-ID RX and TX, which are written back
 * into that peer's saved map on every keystroke. Starting a link reloads the saved list, so it
 * uses the DG-IDs just typed. The settings section wires the peer list editor to the server editor
 * body and an audio chain dialog, then adds a YSF callsign field.
 */
package se.lornefen.darthvader

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** YSF links with each entry's DG-ID RX/TX (saved into the entry). */
@Composable
internal fun YsfOperatePage() {
    val ctx = LocalContext.current
    val prefs = ctx.getSharedPreferences("ysf", Context.MODE_PRIVATE)
    val connected = polledLinks { NativeCore.ysfConnectedList() }
    // Started as saved now, with the DG-IDs set below.
    val start = { p: Map<String, String> -> YsfLinks.start(ctx, loadList(prefs, "peers").first { it["label"] == p["label"] }) }
    LinkRows("ysf", connected.mapValues { "connected to ${it.value}" }, start, { YsfLinks.stop(it) }) { p ->
        val rx = remember(p["label"]) { mutableStateOf(p["dgidRx"].orEmpty()) }
        val tx = remember(p["label"]) { mutableStateOf(p["dgidTx"].orEmpty()) }
        // Both rx and tx are merged into the row's map p and stored under its label on each call,
        // not only the field just edited.
        val save = { savePeer(prefs, p["label"].orEmpty(), p + ("dgidRx" to rx.value) + ("dgidTx" to tx.value)) }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Non-digits are dropped before saving, so pasting "1a2" stores "12", and clearing the
            // field stores an empty string.
            DvTextField(rx.value, { rx.value = it.filter(Char::isDigit); save() }, Modifier.weight(1f), label = { Text("DG-ID RX") }, singleLine = true)
            DvTextField(tx.value, { tx.value = it.filter(Char::isDigit); save() }, Modifier.weight(1f), label = { Text("DG-ID TX") }, singleLine = true)
        }
    }
}

@Composable
internal fun YsfSettings(guard: DirtyGuard) {
    val ctx = LocalContext.current
    PeerListSection("YSF", "ysf", guard, ::splitHostForm, ::joinHostForm, pick = { HostLists.ysf(ctx).map { it.item() } }) { form ->
        val audioEd = remember { mutableStateOf(false) }
        YsfServerEditorContent(form.str("label"), audioEd, form.str("host"), form.str("port"), form.str("options"), form.bool("autoconnect"))
        if (audioEd.value) AudioChainDialog("YSF", form.str("label").value) { audioEd.value = false }
    }
    PrefTextField("ysf", "callsign", "YSF callsign (blank: general)")
}

/** A text setting of a prefs domain, saved as typed. */
@Composable
internal fun PrefTextField(domain: String, key: String, label: String, filter: (String) -> String = { it }) {
    val prefs = LocalContext.current.getSharedPreferences(domain, Context.MODE_PRIVATE)
    // The pref is read only when the field is first composed.
    val v = remember { mutableStateOf(prefs.getString(key, "").orEmpty()) }
    // The filter runs before storing, so the saved text is the filtered text.
    DvTextField(v.value, { v.value = filter(it); prefs.edit().putString(key, v.value).apply() },
        Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
}
