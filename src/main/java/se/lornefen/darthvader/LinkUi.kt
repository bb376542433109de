package se.lornefen.darthvader

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** The fields of one saved entry as editor states; [values] is the entry as it would be saved. */
internal class PeerForm(val initial: Map<String, String>) {
    // State maps, so whoever reads [dirty] also sees the fields that the editor adds as it composes.
    private val strs = mutableStateMapOf<String, MutableState<String>>()
    private val bools = mutableStateMapOf<String, MutableState<Boolean>>()
    private val opened = HashMap<String, String>()
    fun str(key: String, def: String = ""): MutableState<String> =
        strs.getOrPut(key) { mutableStateOf((initial[key] ?: def).also { opened[key] = it }) }
    fun bool(key: String, def: Boolean = false): MutableState<Boolean> =
        bools.getOrPut(key) { mutableStateOf((initial[key]?.let { it == "true" } ?: def).also { opened[key] = "$it" }) }
    fun values(): Map<String, String> =
        initial + strs.mapValues { it.value.value.trim() } + bools.mapValues { it.value.value.toString() }
    /** Whether a field differs from what the editor opened with. */
    val dirty: Boolean
        get() = strs.any { it.value.value != opened[it.key] } || bools.any { "${it.value.value}" != opened[it.key] }
}

@Composable
internal fun SectionTitle(text: String) =
    Text(text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))

/**
 * An editor in a dialog, guarded by DirtyGuard: edits that differ from what was opened make the
 * guard dirty, so leaving asks first. Save runs [onSave] and closes.
 */
@Composable
internal fun EditorDialog(
    title: String,
    guard: DirtyGuard,
    dirty: Boolean,
    onSave: () -> Unit,
    onDelete: (() -> Unit)?,
    onClose: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val save = { onSave(); guard.dirty = false; onClose() }
    SideEffect {
        guard.dirty = dirty
        guard.onSave = save
        guard.onDiscard = { guard.dirty = false }
    }
    DisposableEffect(Unit) { onDispose { guard.dirty = false } }
    AlertDialog(
        onDismissRequest = { guard.leave(onClose) },
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), content = content) },
        confirmButton = { TextButton(save) { Text("Save") } },
        dismissButton = {
            Row {
                if (onDelete != null) TextButton({ onDelete(); guard.dirty = false; onClose() }) { Text("Delete") }
                TextButton({ guard.leave(onClose) }) { Text("Cancel") }
            }
        },
    )
}

/**
 * A link domain's saved "peers" in Settings: a row per entry (default: its label and an Edit
 * button), an Add button, and the editor in an [EditorDialog]. [toSaved] turns the form into the
 * saved entry (e.g. joining host and port); a blank label is not saved. [key] names the list
 * (default "peers"). With [pick] (a host list as label, host, port maps) a new entry can start
 * from a picked host.
 */
@Composable
internal fun PeerListSection(
    title: String,
    domain: String,
    guard: DirtyGuard,
    toForm: (Map<String, String>) -> Map<String, String> = { it },
    toSaved: (Map<String, String>) -> Map<String, String> = { it },
    row: (@Composable (entry: Map<String, String>, edit: () -> Unit) -> Unit)? = null,
    key: String = "peers",
    pick: (() -> List<Map<String, String>>)? = null,
    editor: @Composable ColumnScope.(PeerForm) -> Unit,
) {
    val ctx = LocalContext.current
    val prefs = ctx.getSharedPreferences(domain, Context.MODE_PRIVATE)
    val tick = remember { mutableStateOf(0) }
    val editing = remember { mutableStateOf<PeerForm?>(null) }
    val picking = remember { mutableStateOf(false) }
    SectionTitle(title)
    tick.value
    loadList(prefs, key).forEach { p ->
        val edit = { editing.value = PeerForm(toForm(p)) }
        if (row != null) row(p, edit) else Row(Modifier.fillMaxWidth()) {
            Text(p["label"].orEmpty(), Modifier.weight(1f).padding(top = 12.dp))
            TextButton(edit) { Text("Edit") }
        }
    }
    OutlinedButton({ editing.value = PeerForm(emptyMap()) }) { Text("Add $title entry") }
    if (pick != null) OutlinedButton({ picking.value = true }) { Text("Add $title from list") }
    if (picking.value && pick != null) PickFromListDialog("$title hosts", pick(), { h ->
        editing.value = PeerForm(emptyMap()).apply { h.forEach { (k, v) -> str(k).value = v } }
    }, { picking.value = false })
    editing.value?.let { form ->
        PeerEditorDialog(title, prefs, guard, form, key, toSaved, { tick.value++ }, { editing.value = null }) { editor(form) }
    }
}

/** The [EditorDialog] of one saved entry: Save stores it (a blank label is not saved), Delete removes it. */
@Composable
internal fun PeerEditorDialog(
    title: String,
    prefs: SharedPreferences,
    guard: DirtyGuard,
    form: PeerForm,
    key: String = "peers",
    toSaved: (Map<String, String>) -> Map<String, String> = { it },
    onChange: () -> Unit,
    onClose: () -> Unit,
    editor: @Composable ColumnScope.() -> Unit,
) {
    val old = form.initial["label"].orEmpty()
    EditorDialog(
        title = if (old.isBlank()) "New $title entry" else old,
        guard = guard,
        dirty = form.dirty,
        onSave = {
            val e = toSaved(form.values())
            if (e["label"].orEmpty().isNotBlank()) savePeer(prefs, old, e, key)
            onChange()
        },
        onDelete = if (old.isBlank()) null else ({ deletePeer(prefs, old, key); onChange() }),
        onClose = onClose,
        content = editor,
    )
}

/** A pick-from-list dialog over a downloaded host list (label, host, port maps). */
@Composable
internal fun PickFromListDialog(title: String, items: List<Map<String, String>>, onPick: (Map<String, String>) -> Unit, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (items.isEmpty()) Text("No list downloaded yet: update the server lists in Settings.")
                items.forEach { h ->
                    TextButton({ onPick(h); onClose() }) { Text("${h["label"]}  ${h["host"]}:${h["port"]}") }
                }
            }
        },
        confirmButton = { TextButton(onClose) { Text("Close") } },
    )
}

/**
 * The saved entries of a link domain on an Operate page: each with its live state, connect or
 * disconnect, and the favourite toggle (Fav, kept in the domain's prefs; the favourite is listed
 * first and starred).
 */
@Composable
internal fun LinkRows(
    domain: String,
    connected: Map<String, String>,
    onConnect: (Map<String, String>) -> Unit,
    onDisconnect: (String) -> Unit,
    extra: @Composable ColumnScope.(Map<String, String>) -> Unit = {},
) {
    val ctx = LocalContext.current
    val prefs = ctx.getSharedPreferences(domain, Context.MODE_PRIVATE)
    val tick = remember { mutableStateOf(0) }
    tick.value
    val fav = Fav.get(prefs)
    val peers = loadList(prefs, "peers").sortedBy { it["label"] != fav }
    if (peers.isEmpty()) Text("No saved entries: add one in Settings.")
    peers.forEach { p ->
        val label = p["label"].orEmpty()
        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Row(Modifier.fillMaxWidth()) {
                Column(Modifier.weight(1f)) {
                    Text((if (label == fav) "★ " else "") + label, style = MaterialTheme.typography.titleSmall)
                    Text(connected[label] ?: "disconnected", style = MaterialTheme.typography.bodySmall)
                }
                TextButton({ Fav.toggle(prefs, label); tick.value++ }) { Text("Fav") }
                if (label in connected) TextButton({ onDisconnect(label) }) { Text("Disconnect") }
                else TextButton({ onConnect(p) }) { Text("Connect") }
            }
            extra(p)
        }
    }
}

/**
 * "Audio…" of a saved entry: its RX and TX chains (keys from ChainStore.serverCtx), each change
 * stored and applied to the engine with ChainStore.push.
 */
@Composable
internal fun AudioChainDialog(mode: String, typedLabel: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val label = typedLabel.trim() // as PeerForm.values saves it, so the chains meet the saved entry
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Audio: $label") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                for ((dir, heading) in listOf("rx" to "Receive (RX)", "tx" to "Transmit (TX)")) {
                    val key = ChainStore.serverCtx(mode, label) + ":$dir"
                    val state = remember(key) { mutableStateOf(ChainStore.resolve(ctx, mode, label, dir)) }
                    with(AudioChainDirContent(heading, ctx, key, { ChainStore.push(ctx, mode, label) }, state)) { Content() }
                }
            }
        },
        confirmButton = { TextButton(onClose) { Text("Close") } },
    )
}

/** Splits a saved "host[:port]" into the form's host and port ([PeerListSection]'s toForm). */
internal fun splitHostForm(e: Map<String, String>): Map<String, String> {
    val hp = e["host"].orEmpty().split(":")
    return e + ("host" to hp[0]) + ("port" to hp.getOrElse(1) { "" })
}

/** Joins the form's host and port into the saved "host:port" ([PeerListSection]'s toSaved). */
internal fun joinHostForm(v: Map<String, String>): Map<String, String> =
    v - "port" + ("host" to joinHostPort(v["host"].orEmpty(), v["port"].orEmpty()))

/** The links of a connected list (lines label\tstate), polled twice a second: label -> state. */
@Composable
internal fun polledLinks(list: () -> String): Map<String, String> {
    val links = remember { mutableStateOf(emptyMap<String, String>()) }
    LaunchedEffect(Unit) {
        while (true) {
            links.value = list().lines().filter { it.isNotBlank() }
                .associate { it.substringBefore('\t') to it.substringAfter('\t', "") }
            delay(500)
        }
    }
    return links.value
}
