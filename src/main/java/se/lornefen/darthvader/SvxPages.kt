/*
 * Holds two shared helpers, the SvxLink operate page and the SvxLink settings section. The operate
 * page reads the native connected list again on every recomposition. rememberTick drives that once
 * a second, and a start or stop forces it at once. The settings section reads the "peers" list
 * from the "svx" preferences. It opens PeerEditorDialog while an entry is chosen or a new one is
 * asked for. Its own tick reloads the list after each change.
 */
package se.lornefen.darthvader

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

/** Recomposes the caller every second, so live states read in composition stay fresh; bump it after an action. */
@Composable
internal fun rememberTick(): MutableState<Int> {
    val tick = remember { mutableStateOf(0) }
    // Keyed on Unit, so one loop runs while the caller is composed and is cancelled when it
    // leaves.
    LaunchedEffect(Unit) { while (true) { delay(1000); tick.value++ } }
    // Reading the value here subscribes the caller to it; without this read the increments would
    // not recompose anything.
    tick.value
    return tick
}

/** An engine's connected list (lines of tab-separated columns, label first) as label -> status. */
internal fun connectedMap(raw: String, status: (List<String>) -> String): Map<String, String> =
    raw.lines().filter { it.isNotBlank() }.map { it.split('\t') }.associate { it[0] to status(it) }

@Composable
internal fun SvxOperatePage() {
    val ctx = LocalContext.current
    val tick = rememberTick()
    // A line "Main\tonline\t240" gives "Main" to "online · TG 240"; a missing column shows as an
    // empty string.
    val connected = connectedMap(NativeCore.svxConnectedList()) { "${it.getOrElse(1) { "" }} · TG ${it.getOrElse(2) { "" }}" }
    // Bumping tick re-reads the list at once instead of waiting up to a second.
    LinkRows("svx", connected, { startSvxLink(ctx, it); tick.value++ }, { NativeCore.svxStop(it); tick.value++ })
}

@Composable
internal fun SvxSettings(guard: DirtyGuard) {
    val prefs = LocalContext.current.getSharedPreferences("svx", Context.MODE_PRIVATE)
    // Not a timer: it changes only when the dialog reports a change.
    val tick = remember { mutableStateOf(0) }
    // Open while an entry is set (SettingsServerInfo's button) or a new one is asked for.
    val svxEditor = remember { mutableStateOf(emptyMap<String, String>()) }
    val svxNew = remember { mutableStateOf(false) }
    SectionTitle("SvxLink")
    Column {
        // Reading tick inside this Column makes it recompose and reload the list after each
        // change.
        tick.value
        loadList(prefs, "peers").forEach { SettingsServerInfo(it, svxEditor, svxNew) }
    }
    OutlinedButton({ svxEditor.value = emptyMap(); svxNew.value = true }) { Text("Add SvxLink entry") }
    // While no editor is open, nothing below is composed, so the remembered form and flags are
    // dropped.
    if (!svxNew.value && svxEditor.value.isEmpty()) return
    // Keyed on the chosen entry, so choosing another entry builds a fresh form.
    val form = remember(svxEditor.value) { PeerForm(svxEditor.value) }
    val close = { svxEditor.value = emptyMap(); svxNew.value = false }
    val audioEd = remember(form) { mutableStateOf(false) }
    // Three dropdown flags, handed to SvxServerEditorContent in this order.
    val menus = remember(form) { List(3) { mutableStateOf(false) } }
    PeerEditorDialog("SvxLink", prefs, guard, form, onChange = { tick.value++ }, onClose = close) {
        // Passes 5300, v2 and ptt as the defaults for port, protocol and txMode.
        SvxServerEditorContent(form.str("label"), audioEd, form.str("server"), form.str("port", "5300"),
            form.str("callsign"), menus[0], form.str("protocol", "v2"), form.str("authKey"), menus[1],
            form.str("certEmail"), form.str("certDesc"), form.str("tg"), form.str("monitorTgs"),
            form.str("statusPort"), form.str("hangSecs"), form.str("nodeInfo"), form.bool("autoconnect"),
            form.bool("fullDuplex"), menus[2], form.str("txMode", "ptt"))
    }
    // Uses the label as it stands in the form, including edits not yet saved.
    if (audioEd.value) AudioChainDialog("SvxLink", form.str("label").value) { audioEd.value = false }
}
