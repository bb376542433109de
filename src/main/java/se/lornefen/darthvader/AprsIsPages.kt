/*
 * APRS-IS screens: an operate page that drives the running session and its mailbox, and a settings
 * page that edits what AprsIs stores. Both read straight from AprsIs on each composition and bump
 * a local tick after every action so they redraw. The operate page also ticks once a second to
 * pick up state, messages and activity that arrive in the background. Settings forms are PeerForm
 * objects held in nullable state: setting one opens it through FormDialog, and saving writes the
 * values back through the matching AprsIs setters.
 */
package se.lornefen.darthvader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** APRS-IS: session state, start/stop, beacon now, messages, nearby stations, topic feed, activity. */
@Composable
internal fun AprsIsOperatePage() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val tick = remember { mutableIntStateOf(0) }
    // The loop lasts as long as the page is composed; reading tick on the next line makes the
    // whole page redraw every second.
    LaunchedEffect(Unit) { while (true) { delay(1000); tick.intValue++ } }
    tick.intValue
    val note = remember { mutableStateOf("") }
    val to = remember { mutableStateOf("") }
    val text = remember { mutableStateOf("") }
    // Socket writes go off the main thread.
    fun io(job: () -> Unit) { scope.launch(Dispatchers.IO) { job(); tick.intValue++ } }
    Text("State: ${AprsIs.stateText}  as ${AprsIs.sendCallsign(ctx).ifBlank { "(no callsign)" }}")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (AprsIs.isRunning()) Button({ AprsIs.stop(); tick.intValue++ }) { Text("Stop") }
        else Button({ AprsIs.start(ctx); tick.intValue++ }) { Text("Start") }
        OutlinedButton({
            val b = AprsIs.beaconCfg(ctx)
            val pos = AprsIs.myPosition(ctx)
            // The checks run in order: with no connection the beacon is refused even when a
            // position exists; the send itself runs through io.
            note.value = when {
                AprsIs.stateText != "connected" -> "Beacon not sent: not connected"
                pos == null -> "Beacon not sent: no GPS fix or fixed point"
                else -> { io { AprsIs.sendPosition(ctx, pos.first, pos.second, b.symTable.first(), b.symCode.first(), b.comment) }; "Beacon sent" }
            }
        }) { Text("Beacon now") }
    }
    if (note.value.isNotEmpty()) Text(note.value, style = MaterialTheme.typography.bodySmall)

    // The unread count is read again on each redraw, so marking messages read updates the title.
    SectionTitle("Messages (${AprsIs.unreadCount(ctx)} unread)")
    TextButton({ AprsIs.markAllRead(ctx); tick.intValue++ }) { Text("Mark all read") }
    // Messages are shown newest first.
    AprsIs.messages(ctx).asReversed().forEach { m ->
        val key = setOf(AprsIs.msgKey(m))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Outgoing lines show the recipient and delivery status; incoming lines show the
                // sender, with a dot while unread.
                Text(if (m.outgoing) "→ ${m.to}  ${m.status}" else (if (m.read) "" else "● ") + m.from,
                    style = MaterialTheme.typography.titleSmall, fontFamily = Mono)
                Text(m.body)
            }
            // The Read button appears only for incoming messages not yet read.
            if (!m.outgoing && !m.read) TextButton({ AprsIs.markRead(ctx, key); tick.intValue++ }) { Text("Read") }
            TextButton({ AprsIs.deleteMessages(ctx, key); tick.intValue++ }) { Text("Delete") }
        }
    }
    DvTextField(to.value, { to.value = it.uppercase() }, Modifier.fillMaxWidth(), label = { Text("To") }, singleLine = true)
    DvTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), label = { Text("Message") })
    Button({
        // Recipient and body are copied at the click, before the send runs on the IO dispatcher.
        val dest = to.value; val body = text.value
        // An empty result from sendTrackedMessage counts as not sent; only a non-empty one clears
        // the message box.
        io { if (AprsIs.sendTrackedMessage(ctx, dest, body).isEmpty()) note.value = "Message not sent: not connected" else text.value = "" }
    }, enabled = to.value.isNotBlank() && text.value.isNotBlank()) { Text("Send") }

    SectionTitle("Nearby stations")
    val near = AprsIs.nearbyStations(ctx).sortedWith(NearbyStationsComparator())
    // An empty list is explained: without an own position no distances exist, otherwise simply
    // nothing has been heard.
    if (near.isEmpty()) Text(if (AprsIs.myPosition(ctx) == null) "No own position (GPS fix or fixed point)." else "None heard.")
    // Distance is shown with one decimal, e.g. 12.345 km as 12.3.
    near.forEach { s -> Text("${s.call}  ${"%.1f".format(s.distKm)} km  ${s.comment}") }

    SectionTitle("Topic feed")
    AprsIs.topicSnapshot().asReversed().forEach { m -> Text("${m.from}: ${m.body}") }

    SectionTitle("Activity")
    // Only the last 30 activity lines are shown, newest first.
    AprsIs.activitySnapshot().takeLast(30).asReversed().forEach {
        Text(it, style = MaterialTheme.typography.bodySmall, fontFamily = Mono)
    }
}

/**
 * Here the Switch itself takes the change, so only the switch is tappable, not the label.
 */
@Composable
private fun SwitchRow(text: String, on: Boolean, onChange: (Boolean) -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically) { Switch(on, onChange); Text("  $text") }

/**
 * Reads and writes the form's string state for key on every keystroke.
 */
@Composable
private fun FormField(form: PeerForm, key: String, label: String) =
    DvTextField(form.str(key).value, { form.str(key).value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)

/** The form in [open] (if any) in an EditorDialog; [onSave] gets the form's values. */
@Composable
private fun FormDialog(
    title: String,
    guard: DirtyGuard,
    open: MutableState<PeerForm?>,
    onSave: (Map<String, String>) -> Unit,
    onDelete: (() -> Unit)? = null,
    fields: @Composable ColumnScope.(PeerForm) -> Unit,
) {
    // Nothing is drawn while open is null; the dialog's close callback sets it back to null.
    val form = open.value ?: return
    // EditorDialog gets the form's dirty flag along with the guard, and its save callback receives
    // the form's current values().
    EditorDialog(title, guard, form.dirty, { onSave(form.values()) }, onDelete, { open.value = null }) { fields(form) }
}

/** APRS-IS settings: every setter of [AprsIs], one short column per part; forms open as dialogs. */
@Composable
internal fun AprsIsSettings(guard: DirtyGuard) {
    val ctx = LocalContext.current
    val tick = remember { mutableIntStateOf(0) }
    // Reading tick makes this section redraw after every done().
    tick.intValue
    fun done() { tick.intValue++ }
    val server = remember { mutableStateOf<PeerForm?>(null) }
    val pick = remember { mutableStateOf(false) }
    val topic = remember { mutableStateOf<PeerForm?>(null) }
    val beacon = remember { mutableStateOf<PeerForm?>(null) }
    val nearby = remember { mutableStateOf<PeerForm?>(null) }
    // Despite its name this holds the topic-scope form, not a coroutine scope.
    val scope = remember { mutableStateOf<PeerForm?>(null) }
    val newCall = remember { mutableStateOf("") }
    val newTopic = remember { mutableStateOf("") }
    val sub = MaterialTheme.typography.titleSmall

    SectionTitle("APRS-IS")
    SwitchRow("Enabled (starts with the app)", AprsIs.enabled(ctx)) { AprsIs.setEnabled(ctx, it); done() }

    Text("Servers", style = sub)
    val servers = AprsIs.servers(ctx)
    // As AprsIs.config picks it: the entry labelled active, else the first.
    val active = servers.firstOrNull { it["label"] == AprsIs.activeLabel(ctx) } ?: servers.firstOrNull()
    servers.forEach { s ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The dot marks the active server; the others get a Use button that makes them active.
            Text((if (s == active) "● " else "") + "${s["label"]}  ${s["host"]}", Modifier.weight(1f))
            if (s != active) TextButton({ AprsIs.setActive(ctx, s["label"].orEmpty()); done() }) { Text("Use") }
            TextButton({ server.value = PeerForm(s) }) { Text("Edit") }
        }
    }
    // A new server starts with a blank label, which the save step uses to tell an addition from an
    // edit.
    OutlinedButton({ server.value = PeerForm(mapOf("label" to "", "host" to "", "filter" to "")) }) { Text("Add APRS-IS server") }

    Text("Callsigns", style = sub)
    val calls = AprsIs.callsigns(ctx)
    val sendCall = AprsIs.sendCallsign(ctx)
    calls.forEach { c ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text((if (c == sendCall) "● " else "") + c, Modifier.weight(1f), fontFamily = Mono)
            if (c != sendCall) TextButton({ AprsIs.setSendCallsign(ctx, c); done() }) { Text("Send as") }
            // calls - c drops that callsign from the list before the list is saved back.
            TextButton({ AprsIs.saveCallsigns(ctx, calls - c); done() }) { Text("Remove") }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        DvTextField(newCall.value, { newCall.value = it.uppercase() }, Modifier.weight(1f), label = { Text("New callsign") }, singleLine = true)
        TextButton({ AprsIs.saveCallsigns(ctx, calls + newCall.value); newCall.value = ""; done() }) { Text("Add callsign") }
    }

    Text("Topics", style = sub)
    AprsIs.topics(ctx).forEach { t ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Switch(AprsIs.topicOn(ctx, t), { AprsIs.setTopicOn(ctx, t, it); done() })
            Text("  $t  ${AprsIs.topicText(ctx, t)}", Modifier.weight(1f))
            // The edit form carries the tag, which names the topic on save, and its current match
            // text.
            TextButton({ topic.value = PeerForm(mapOf("tag" to t, "text" to AprsIs.topicText(ctx, t))) }) { Text("Edit") }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        DvTextField(newTopic.value, { newTopic.value = it }, Modifier.weight(1f), label = { Text("New topic") }, singleLine = true)
        TextButton({ AprsIs.addCustomTopic(ctx, newTopic.value); newTopic.value = ""; done() }) { Text("Add topic") }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton({
            val b = AprsIs.beaconCfg(ctx)
            // Latitude and longitude are shown at Float precision, so the form can show fewer
            // digits than stored; saving parses them back as Double.
            beacon.value = PeerForm(mapOf("gps" to "${b.useGps}", "lat" to "${b.lat.toFloat()}", "lon" to "${b.lon.toFloat()}",
                "table" to b.symTable, "code" to b.symCode, "comment" to b.comment.trim(), "on" to "${b.on}", "interval" to "${b.intervalMin}"))
        }) { Text("Beacon…") }
        OutlinedButton({
            nearby.value = PeerForm(mapOf("km" to "${AprsIs.nearRadiusKm(ctx)}", "age" to "${AprsIs.nearMaxAgeMin(ctx)}", "all" to "${AprsIs.nearShowAll(ctx)}"))
        }) { Text("Nearby…") }
    }
    OutlinedButton({
        scope.value = PeerForm(mapOf("scope" to AprsIs.topicScope(ctx), "km" to "${AprsIs.topicScopeKm(ctx)}",
            "prefix" to AprsIs.topicScopePrefix(ctx), "filter" to AprsIs.topicScopeFilter(ctx)))
    }) { Text("Topic scope…") }

    // old is the label the opened server had, blank for a new one; it sets both the title and
    // whether Delete is offered.
    val old = server.value?.initial?.get("label").orEmpty()
    FormDialog(old.ifBlank { "New APRS-IS server" }, guard, server, onSave = { v ->
        if (v.getValue("label").isNotBlank()) {
            // Reached only with a non-blank label; a blank label saves nothing but still redraws
            // through done().
            val list = AprsIs.servers(ctx).toMutableList()
            // Matches on the old label, or for a new server on the typed one, so adding a server
            // under an existing label replaces that entry instead of adding a second.
            val i = list.indexOfFirst { it["label"] == old.ifBlank { v["label"] } }
            // A match is replaced in place; otherwise the server is appended.
            if (i >= 0) list[i] = v else list += v
            AprsIs.saveServers(ctx, list)
            // Renaming the active server moves the active mark to the new label, so the active
            // choice still points at it.
            if (old.isNotBlank() && AprsIs.activeLabel(ctx) == old) AprsIs.setActive(ctx, v.getValue("label"))
        }
        done()
    }, onDelete = if (old.isBlank()) null else ({ AprsIs.saveServers(ctx, AprsIs.servers(ctx).filter { it["label"] != old }); done() })) { f ->
        FormField(f, "label", "Label")
        FormField(f, "host", "Host:port")
        FormField(f, "filter", "Filter (blank: m/50)")
        TextButton({ pick.value = true }) { Text("Pick from list") }
        // A pick fills the host as host:port and fills the label only when it is still blank.
        if (pick.value) PickFromListDialog("APRS-IS servers",
            HostLists.aprs(ctx).map { it.item() },
            onPick = { h ->
                f.str("host").value = "${h["host"]}:${h["port"]}"
                if (f.str("label").value.isBlank()) f.str("label").value = h["label"].orEmpty()
            }, onClose = { pick.value = false })
    }
    // The title is the topic tag; Delete is offered only for tags that isFixedTopic rejects, and
    // then removes the custom topic.
    FormDialog(topic.value?.initial?.get("tag").orEmpty(), guard, topic, onSave = { v ->
        AprsIs.setTopicText(ctx, v.getValue("tag"), v.getValue("text")); done()
    }, onDelete = topic.value?.initial?.get("tag")?.takeIf { !AprsIs.isFixedTopic(it) }
        ?.let { t -> { AprsIs.removeCustomTopic(ctx, t); done() } }) { f ->
        FormField(f, "text", "Match text (blank: the tag)")
    }
    // Bad input falls back: latitude and longitude 0.0, interval 20; table and code keep only
    // their first character, defaulting to "/" and ">".
    FormDialog("Beacon", guard, beacon, onSave = { v ->
        AprsIs.saveBeacon(ctx, AprsIs.Beacon(v["gps"] == "true", v.getValue("lat").toDoubleOrNull() ?: 0.0,
            v.getValue("lon").toDoubleOrNull() ?: 0.0, v.getValue("table").take(1).ifEmpty { "/" },
            v.getValue("code").take(1).ifEmpty { ">" }, v.getValue("comment"), v["on"] == "true",
            v.getValue("interval").toIntOrNull() ?: 20))
        done()
    }) { f ->
        SwitchRow("Use GPS (else the fixed point)", f.bool("gps").value) { f.bool("gps").value = it }
        FormField(f, "lat", "Latitude")
        FormField(f, "lon", "Longitude")
        FormField(f, "table", "Symbol table (/ or \\)")
        FormField(f, "code", "Symbol code")
        FormField(f, "comment", "Comment")
        SwitchRow("Auto-beacon", f.bool("on").value) { f.bool("on").value = it }
        FormField(f, "interval", "Interval (min)")
    }
    // A radius or age that does not parse leaves the stored value unchanged; show-all is saved
    // every time.
    FormDialog("Nearby stations", guard, nearby, onSave = { v ->
        v.getValue("km").toIntOrNull()?.let { AprsIs.setNearRadiusKm(ctx, it) }
        v.getValue("age").toIntOrNull()?.let { AprsIs.setNearMaxAgeMin(ctx, it) }
        AprsIs.setNearShowAll(ctx, v["all"] == "true"); done()
    }) { f ->
        FormField(f, "km", "Radius (km)")
        FormField(f, "age", "Max age (min, 0: no limit)")
        SwitchRow("Show all ages", f.bool("all").value) { f.bool("all").value = it }
    }
    // The scope string and prefix are saved as given; the radius is saved only when it parses as a
    // number.
    FormDialog("Topic scope", guard, scope, onSave = { v ->
        AprsIs.setTopicScope(ctx, v.getValue("scope"))
        v.getValue("km").toIntOrNull()?.let { AprsIs.setTopicScopeKm(ctx, it) }
        AprsIs.setTopicScopePrefix(ctx, v.getValue("prefix"))
        AprsIs.setTopicScopeFilter(ctx, v.getValue("filter")); done()
    }) { f ->
        Row {
            // The three buttons set the form's scope string, and the chosen one is marked with a
            // dot.
            listOf("world", "near", "prefix").forEach { s ->
                TextButton({ f.str("scope").value = s }) { Text((if (f.str("scope").value == s) "● " else "") + s) }
            }
        }
        FormField(f, "km", "Scope radius (km)")
        FormField(f, "prefix", "Callsign prefix")
        FormField(f, "filter", "Server filter term (e.g. g/POTA)")
    }
}
