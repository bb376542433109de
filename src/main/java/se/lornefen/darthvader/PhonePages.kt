/*
 * Holds the phone operate page and the phone settings section, both built on the accounts from
 * SipStore. The operate page polls account status every two seconds and shows it by label;
 * Register all runs registration on the IO dispatcher. The settings section edits one PeerForm at
 * a time in an EditorDialog. Saving or deleting updates the in-memory list, writes the whole list
 * back through SipStore.save, and registers or unregisters by label. The label is the key that
 * links each status, list entry and registration.
 */
package se.lornefen.darthvader

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Each saved account's live status, and registering all of them again. */
@Composable
internal fun PhoneOperatePage() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Loaded once while this page stays composed, so accounts changed in Settings appear only
    // after the page is composed again.
    val accounts = remember { mutableStateOf(SipStore.load(ctx)) }
    val status = remember { mutableStateOf(emptyMap<String, String>()) }
    LaunchedEffect(Unit) {
        // Polls at once, then every 2000 ms, until the page leaves composition and the effect is
        // cancelled; this passes the effect's scope.
        while (true) { status.value = PhoneScreenAccounts(accounts)(this); delay(2000) }
    }
    // The Register all button is still shown when the list is empty.
    if (accounts.value.isEmpty()) Text("No phone accounts: add one in Settings.")
    accounts.value.forEach { a ->
        val label = a["label"].orEmpty()
        // Status is found by label; a missing or blank status reads "not registered", and a
        // missing protocol shows as SIP, the editor's default.
        Text("$label (${a["protocol"] ?: "SIP"}): ${status.value[label].orEmpty().ifBlank { "not registered" }}")
    }
    // Launched in the page's scope, so leaving the page cancels a registration still in progress.
    Button({ scope.launch { withContext(Dispatchers.IO) { PhoneScreenRegistration(ctx)(this) } } }) { Text("Register all") }
}

/** The saved phone accounts (SipStore), each edited in PhoneAccountEditorContent; Save registers, Delete unregisters. */
@Composable
internal fun PhoneSettings(guard: DirtyGuard) {
    val ctx = LocalContext.current
    // A separate copy from the operate page's list, loaded once here.
    val list = remember { mutableStateOf(SipStore.load(ctx)) }
    // Null means no dialog is open.
    val editing = remember { mutableStateOf<PeerForm?>(null) }
    SectionTitle("Phone")
    list.value.forEach { a ->
        Row(Modifier.fillMaxWidth()) {
            Text("${a["label"]}  ${a["server"].orEmpty()}", Modifier.weight(1f).padding(top = 12.dp))
            TextButton({ editing.value = PeerForm(a) }) { Text("Edit") }
        }
    }
    // An empty form leaves old blank, which gives the "New phone account" title and no Delete
    // action.
    OutlinedButton({ editing.value = PeerForm(emptyMap()) }) { Text("Add phone account") }
    editing.value?.let { form ->
        val old = form.initial["label"].orEmpty()
        // These flags live only while the dialog is composed; closing and reopening starts them at
        // false again.
        val protoMenu = remember { mutableStateOf(false) }
        val transMenu = remember { mutableStateOf(false) }
        val showPw = remember { mutableStateOf(false) }
        // SIP and udp are the defaults passed for protocol and transport, matching the choices
        // offered in PhoneAccountEditorParts.
        val editor = PhoneAccountEditorContent(form.str("label"), protoMenu, form.str("protocol", "SIP"), form.str("server"),
            form.str("user"), form.str("pass"), showPw, transMenu, form.str("transport", "udp"))
        EditorDialog(
            title = old.ifBlank { "New phone account" },
            guard = guard,
            dirty = form.dirty,
            onSave = {
                val e = form.values()
                if (e["label"].orEmpty().isNotBlank()) {
                    // Renaming "home" to "work" unregisters "home", replaces the entry found as
                    // "home", then registers "work", so no registration stays under the old label.
                    if (old.isNotBlank()) SipStore.unregister(old)
                    val l = list.value.toMutableList()
                    // For a new account, old is blank and the lookup uses the new label, so adding
                    // a label that already exists replaces that entry.
                    val i = l.indexOfFirst { it["label"] == old.ifBlank { e["label"] } }
                    if (i >= 0) l[i] = e else l += e
                    list.value = l
                    // Writes the whole list, and only after the in-memory list is updated.
                    SipStore.save(ctx, l)
                    SipStore.register(ctx, e)
                }
            },
            onDelete = if (old.isBlank()) null else ({
                // Unregisters before removing, while the label is still known; every entry with
                // this label is dropped.
                SipStore.unregister(old)
                list.value = list.value.filter { it["label"] != old }
                SipStore.save(ctx, list.value)
            }),
            onClose = { editing.value = null },
        ) { editor() }
    }
}
