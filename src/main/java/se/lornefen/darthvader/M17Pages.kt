/*
 * Provides the M17 operate page and the M17 settings section. The operate page polls the engine's
 * linked reflectors and lists saved entries with connect and disconnect. The settings section
 * edits saved entries, with host and port split into separate fields.
 */
package se.lornefen.darthvader

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** M17 links and the state of each in M17StatusText. */
@Composable
internal fun M17OperatePage() {
    val ctx = LocalContext.current
    // The polled value is the module, so "C" becomes "linked to module C"; the same map marks
    // which rows show Disconnect.
    val linked = polledLinks { NativeCore.m17ConnectedList() }.mapValues { "linked to module ${it.value}" }
    val text = if (linked.isEmpty()) "Not linked" else linked.entries.joinToString("\n") { "${it.key}: ${it.value}" }
    Column { with(M17StatusText(remember(text) { mutableStateOf(text) })) { Content() } }
    LinkRows("m17", linked, { M17Links.start(ctx, it) }, { M17Links.stop(it) })
}

@Composable
internal fun M17Settings(guard: DirtyGuard) {
    val ctx = LocalContext.current
    PeerListSection("M17", "m17", guard, ::splitHostForm, ::joinHostForm, pick = { HostLists.m17(ctx).map { it.item() } }) { form ->
        val audioEd = remember { mutableStateOf(false) }
        M17ServerEditorContent(form.str("label"), audioEd, form.str("host"), form.str("port"), form.str("module"),
            form.bool("autoconnect")).Content()
        if (audioEd.value) AudioChainDialog("M17", form.str("label").value) { audioEd.value = false }
    }
}
