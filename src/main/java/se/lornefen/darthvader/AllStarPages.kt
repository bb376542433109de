/*
 * AllStar link screens: the operate page lists saved entries with their connection state and gives
 * nodeless entries a command box, and the settings page edits saved entries and per-node IP
 * overrides. nodelessTarget turns a typed command into a connect target, a disconnect or a
 * rejection, and the Send button dispatches on that result to AllStarLinks. Both screens redraw
 * after an action by bumping a tick state that their readers depend on.
 */
package se.lornefen.darthvader

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/** The modes AllStarLinks.start knows, with the editor's menu labels. */
private val ALLSTAR_MODES = linkedMapOf(
    "via" to "Connect via a node (IAX2)",
    "nodeless" to "Nodeless (no node of your own)",
    "httpreg" to "Own node, HTTP registration",
    "iaxreg" to "Own node, IAX registration",
)

/** A nodeless command: `*3<node>` gives the node to connect to, `*1` gives "" (disconnect), anything else null. */
internal fun nodelessTarget(cmd: String): String? {
    val c = cmd.trim()
    // removePrefix returns the input unchanged when "*3" is absent, so node != c below means the
    // prefix was there.
    val node = c.removePrefix("*3")
    return when {
        c == "*1" -> ""
        // Examples: "*32000" gives "2000"; "*3" alone leaves an empty node and gives null; "*3
        // 2000" and "*3a1" contain a non-digit and give null.
        node != c && node.isNotEmpty() && node.all(Char::isDigit) -> node
        else -> null
    }
}

@Composable
internal fun AllStarOperatePage() {
    val ctx = LocalContext.current
    // The tick is bumped after each start, stop or command so the page recomposes and reads the
    // native connected list again.
    val tick = rememberTick()
    // For each connected entry, field 1 is the node, field 2 "1" means connected (otherwise
    // calling) and field 3 "1" adds keyed; e.g. fields x, 2000, 1, 0 read "node 2000 · connected".
    // A missing node field shows as empty.
    val connected = connectedMap(NativeCore.iaxConnectedList()) {
        "node ${it.getOrElse(1) { "" }} · " + (if (it.getOrNull(2) == "1") "connected" else "calling") +
            (if (it.getOrNull(3) == "1") " · keyed" else "")
    }
    LinkRows("allstar", connected, { AllStarLinks.start(ctx, it); tick.value++ }, { AllStarLinks.stop(it); tick.value++ }) { p ->
        if (p["mode"] != "nodeless") return@LinkRows
        val cmd = remember { mutableStateOf("") }
        val error = remember { mutableStateOf(false) }
        Row(Modifier.fillMaxWidth()) {
            // Any edit clears the error, so the label returns to its normal hint.
            DvTextField(cmd.value, { cmd.value = it; error.value = false }, Modifier.weight(1f),
                label = { Text(if (error.value) "Type *3<node> or *1" else "Command (*3<node>, *1)") }, singleLine = true)
            TextButton({
                val label = p["label"].orEmpty()
                when (val node = nodelessTarget(cmd.value)) {
                    null -> error.value = true
                    "" -> AllStarLinks.nodelessDisconnect(label)
                    else -> AllStarLinks.nodelessConnect(ctx, label,
                        p["callsign"].orEmpty().ifBlank { CheckIn.callsign(ctx) }, p["aslPass"].orEmpty(), node)
                }
                // The box is cleared only after an accepted command, so a rejected one stays in
                // place for correction.
                if (!error.value) cmd.value = ""
                tick.value++
            }) { Text("Send") }
        }
    }
}

@Composable
internal fun AllStarSettings(guard: DirtyGuard) {
    val ctx = LocalContext.current
    val prefs = ctx.getSharedPreferences("allstar", Context.MODE_PRIVATE)
    val tick = remember { mutableStateOf(0) }
    // null means no editor is open; an empty map together with aslNew true opens a blank new
    // entry.
    val aslEditor = remember { mutableStateOf<Map<String, String>?>(null) }
    val aslNew = remember { mutableStateOf(false) }
    SectionTitle("AllStar")
    // Reading tick makes this composable depend on it, so the editor's onChange bump reloads the
    // peers list from prefs.
    tick.value
    loadList(prefs, "peers").forEach { SettingsBodyEntryRow(it, aslEditor, aslNew) }
    OutlinedButton({ aslEditor.value = emptyMap(); aslNew.value = true }) { Text("Add AllStar entry") }
    // A node's IP override (ip[:port]) wins over the address looked up for it.
    val ovNode = remember { mutableStateOf("") }
    val ovIp = remember { mutableStateOf("") }
    Row(Modifier.fillMaxWidth()) {
        // The node field keeps only digits and loads that node's saved override into the IP field
        // on every keystroke, so typing a node shows its current override.
        DvTextField(ovNode.value, { ovNode.value = it.filter(Char::isDigit); ovIp.value = AllStarDb.ipOverride(ctx, ovNode.value) },
            Modifier.weight(1f), label = { Text("Node") }, singleLine = true)
        HostField(ovIp.value, { ovIp.value = it }, "IP override (host[:port])", Modifier.weight(2f))
    }
    // Saving needs a node; the IP is stored as typed.
    OutlinedButton({ AllStarDb.setIpOverride(ctx, ovNode.value, ovIp.value) }, enabled = ovNode.value.isNotBlank()) {
        Text("Save IP override")
    }
    // Everything below is drawn only while an entry is open; otherwise the composable ends here.
    val entry = aslEditor.value ?: return
    // Keyed on the entry map, so opening another entry builds a fresh form, and the two dialog
    // flags reset along with it.
    val form = remember(entry) { PeerForm(entry) }
    val audioEd = remember(form) { mutableStateOf(false) }
    val modeMenu = remember(form) { mutableStateOf(false) }
    PeerEditorDialog("AllStar", prefs, guard, form, onChange = { tick.value++ }, onClose = { aslEditor.value = null }) {
        // AllStarServerEditorContent returns a composable, which the trailing () calls at once
        // inside the dialog.
        AllStarServerEditorContent(form.str("label"), audioEd, modeMenu, ALLSTAR_MODES, form.str("mode", "via"),
            form.str("regPort"), form.str("callsign"), form.str("host"), form.str("port", "4569"), form.str("node"),
            form.str("username"), form.str("password"), form.str("aslPass"), form.str("ownNode"), form.str("secret"),
            form.str("target"), form.str("regHost", "register.allstarlink.org"), form.str("localPort"),
            form.bool("autoconnect"))()
    }
    // The audio chain dialog is keyed by the form's current label; closing it only clears the
    // flag.
    if (audioEd.value) AudioChainDialog("AllStar", form.str("label").value) { audioEd.value = false }
}
