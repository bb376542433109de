/*
 * Builds the DMR screens: operate pages for links, SMS and embedded APRS, and settings for
 * identities, servers and the APRS config. Server peers and the favourite are read from the "dmr"
 * preferences, and identities from the "identity" preferences. The operate page polls link states
 * into a map that LinkRows shows, and SMS sends resolve their link through Fav at click time. The
 * APRS settings turn an AprsConfig into a string-keyed PeerForm and parse it back on save, keeping
 * the config's other fields through copy.
 */
package se.lornefen.darthvader

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun dmrPrefs(ctx: Context) = ctx.getSharedPreferences("dmr", Context.MODE_PRIVATE)
private fun identityPrefs(ctx: Context) = ctx.getSharedPreferences("identity", Context.MODE_PRIVATE)

/**
 * The filter runs on every edit before the state is set, so rejected characters never reach the
 * stored value.
 */
@Composable
private fun DmrField(state: MutableState<String>, label: String, filter: (String) -> String = { it }) =
    DvTextField(state.value, { state.value = filter(it) }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)

/**
 * The whole row is the toggle target. The Switch gets no handler of its own, so a tap anywhere on
 * the row flips the state once.
 */
@Composable
private fun DmrSwitch(state: MutableState<Boolean>, label: String, modifier: Modifier = Modifier) =
    Row(modifier.toggleable(state.value) { state.value = it }, verticalAlignment = Alignment.CenterVertically) {
        Switch(state.value, null); Text("  $label")
    }

/** A button showing "label: choice" that opens a menu of (value, name) options. */
@Composable
private fun DmrPick(label: String, state: MutableState<String>, options: List<Pair<String, String>>) {
    val open = remember { mutableStateOf(false) }
    Box {
        OutlinedButton({ open.value = true }, Modifier.fillMaxWidth()) {
            // Shows the option's name for the current value, and the raw value when no option
            // matches.
            Text("$label: " + (options.firstOrNull { it.first == state.value }?.second ?: state.value))
        }
        DropdownMenu(open.value, { open.value = false }) {
            options.forEach { (v, name) -> DropdownMenuItem({ Text(name) }, { state.value = v; open.value = false }) }
        }
    }
}

/** Saved DMR servers with live state, connect/disconnect and Fav; then DMR SMS. */
@Composable
internal fun DmrOperatePage() {
    val ctx = LocalContext.current
    // Maps each link label to a pair of state text and flag. Only the state text is passed to
    // LinkRows here.
    val links = remember { mutableStateOf<Map<String, Pair<String, Boolean>>>(emptyMap()) }
    LaunchedEffect(Unit) { pollDmrLinks(links) }
    LinkRows(
        "dmr", links.value.mapValues { it.value.first },
        onConnect = { startDmrLink(ctx, it, loadIdentities(identityPrefs(ctx))) },
        onDisconnect = { DmrService.stop(ctx, it) },
    )
    DmrSms()
}

/** The DMR SMS form (sent on the favourite link if up, else the first link up) and the received list. */
@Composable
private fun DmrSms() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val to = remember { mutableStateOf("") }
    // The form defaults to a private call on time slot 2 in "etsi" format.
    val pc = remember { mutableStateOf(true) }
    val slot = remember { mutableStateOf(2) }
    val format = remember { mutableStateOf("etsi") }
    val msg = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val tick = remember { mutableStateOf(0) }
    LaunchedEffect(Unit) { pollDmrSmsInbox(ctx, tick) }
    SectionTitle("DMR SMS")
    DmrField(to, "To (DMR ID, TG or callsign)")
    // When the recipient is not a number, matching callsigns are listed, and the search only
    // reruns when the text changes. Picking one replaces the text with its DMR ID and turns
    // private call on.
    if (to.value.toLongOrNull() == null) remember(to.value) { RadioId.searchByCallsign(to.value) }.forEach { (call, id) ->
        TextButton({ to.value = "$id"; pc.value = true }) { Text("$call · $id") }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        DmrSwitch(pc, "Private call", Modifier.weight(1f))
        // 3 minus the slot flips between 1 and 2.
        TextButton({ slot.value = 3 - slot.value }) { Text("Slot TS${slot.value} (duplex)") }
    }
    DmrField(format, "Format")
    DmrField(msg, "Message")
    Button({
        scope.launch {
            // The favourite, peers and identities are read from preferences when the button is
            // pressed. The form's state holders are passed in along with the values.
            sendDmrSms(to.value.trim(), msg.value, resolveDmrSendPeer(Fav.get(dmrPrefs(ctx))),
                loadList(dmrPrefs(ctx), "peers"), loadIdentities(identityPrefs(ctx)), status, to, pc, slot, format, msg)
        }
    }) { Text("Send SMS") }
    if (status.value.isNotBlank()) Text(status.value)
    SectionTitle("Received SMS")
    // Reading the tick ties this list to pollDmrSmsInbox, so each tick change reads
    // SmsStore.messages again.
    tick.value
    SmsStore.messages(ctx).forEach { s ->
        Text("${s.src} → ${s.dst}${if (s.pc) " (PC)" else ""}: ${s.text}", style = MaterialTheme.typography.bodySmall)
    }
}

/** DMR-embedded APRS: beacon now and send a message, each with the status it returns. */
@Composable
internal fun DmrAprsOperatePage() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val beacon = remember { mutableStateOf("") }
    val to = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val sent = remember { mutableStateOf("") }
    // Runs on the IO dispatcher and shows whatever status text the call returns.
    Button({ scope.launch { beacon.value = withContext(Dispatchers.IO) { Aprs.beacon(ctx) } } }) { Text("Beacon now") }
    if (beacon.value.isNotBlank()) Text(beacon.value)
    SectionTitle("APRS message")
    DmrField(to, "To callsign")
    DmrField(msg, "Message")
    Button({ scope.launch { sent.value = withContext(Dispatchers.IO) { Aprs.sendMessage(ctx, to.value, msg.value) } } }) {
        Text("Send message")
    }
    if (sent.value.isNotBlank()) Text(sent.value)
}

/** DMR identities ("identity"/"identities", label = callsign) and the saved DMR servers. */
@Composable
internal fun DmrSettings(guard: DirtyGuard) {
    val ctx = LocalContext.current
    // The saved entry gets its callsign as its label, so the identity list is keyed and shown by
    // callsign.
    PeerListSection("Identity", "identity", guard, toSaved = { it + ("label" to it["callsign"].orEmpty()) }, key = "identities") { f ->
        DmrField(f.str("callsign"), "Callsign") { it.uppercase() }
        DmrField(f.str("dmrId"), "DMR ID") { it.filter(Char::isDigit) }
        // Keeps digits only, at most two, so "1a23" becomes "12".
        DmrField(f.str("essid"), "ESSID (00-99)") { it.filter(Char::isDigit).take(2) }
    }
    PeerListSection("DMR server", "dmr", guard) { f ->
        val audioEd = remember { mutableStateOf(false) }
        val ui = remember { List(5) { mutableStateOf(false) } } // identity, network, master menus; show, caps
        DmrServerEditorContent(
            f.str("label"), audioEd, ui[0], f.str("identity"), loadIdentities(identityPrefs(ctx)), ui[1],
            f.str("network"), ctx, ui[2], f.str("server"), f.str("port", "62031"), f.str("password"), ui[3], ui[4],
            f.str("options"), f.bool("duplex"), f.bool("autoconnect"), f.str("ts1"), f.str("ts2"), f.str("rxFreq"),
            f.str("txFreq"), f.str("colorCode", "1"), f.str("power"), f.str("rxJitterWifi"), f.str("rxJitterMobile"),
            f.str("location"), f.str("description"), f.str("url"), f.str("versionString"), f.str("softwareName"),
        )
        // The audio dialog is opened for the server label as it currently stands in the form.
        if (audioEd.value) AudioChainDialog("DMR", f.str("label").value) { audioEd.value = false }
    }
}

/** The AprsConfig of DMR-embedded APRS (Aprs.load / Aprs.save). */
@Composable
internal fun DmrAprsSettings() {
    val ctx = LocalContext.current
    val c = remember { Aprs.load(ctx) }
    // Every field is stored as a string, and Booleans and numbers are written as "true", "20" and
    // so on for the switches and fields to edit.
    val f = remember {
        PeerForm(mapOf("enabled" to "${c.enabled}", "useGps" to "${c.useGps}", "lat" to "${c.lat}", "lon" to "${c.lon}",
            "symCode" to c.symCode, "comment" to c.comment, "tg" to "${c.tg}", "pc" to "${c.pc}", "peer" to c.peer,
            "slot" to "${c.slot}", "intervalMin" to "${c.intervalMin}", "format" to c.format, "msgTg" to "${c.msgTg}"))
    }
    val saved = remember { mutableStateOf("") }
    SectionTitle("DMR APRS")
    DmrSwitch(f.bool("enabled"), "Beacon every interval")
    DmrSwitch(f.bool("useGps"), "Use GPS position")
    // The manual position fields are hidden while GPS is used, but their values are still saved.
    if (!f.bool("useGps").value) {
        DmrField(f.str("lat"), "Latitude")
        DmrField(f.str("lon"), "Longitude")
    }
    DmrPick("Symbol", f.str("symCode"), Aprs.SYMBOLS)
    DmrField(f.str("comment"), "Comment")
    DmrField(f.str("tg"), "Beacon TG / ID") { it.filter(Char::isDigit) }
    DmrSwitch(f.bool("pc"), "Private call")
    // Each saved server's label serves as both its value and its shown name.
    DmrPick("DMR server", f.str("peer"), loadList(dmrPrefs(ctx), "peers").map { it["label"].orEmpty().let { l -> l to l } })
    DmrPick("Slot (duplex servers)", f.str("slot"), listOf("1" to "TS1", "2" to "TS2"))
    DmrField(f.str("intervalMin"), "Interval (min)") { it.filter(Char::isDigit) }
    DmrField(f.str("format"), "Format")
    DmrField(f.str("msgTg"), "Message TG") { it.filter(Char::isDigit) }
    Button({
        val v = f.values()
        // Values that fail to parse fall back: latitude and longitude to 0.0, TGs to 0, slot 2 and
        // a 20-minute interval, so an emptied interval field saves as 20. Fields of the loaded
        // config that the form lacks are kept by copy.
        Aprs.save(ctx, c.copy(
            enabled = v["enabled"] == "true", useGps = v["useGps"] == "true",
            lat = v["lat"]?.toDoubleOrNull() ?: 0.0, lon = v["lon"]?.toDoubleOrNull() ?: 0.0,
            symCode = v["symCode"].orEmpty(), comment = v["comment"].orEmpty(), tg = v["tg"]?.toLongOrNull() ?: 0L,
            pc = v["pc"] == "true", peer = v["peer"].orEmpty(), slot = v["slot"]?.toIntOrNull() ?: 2,
            intervalMin = v["intervalMin"]?.toIntOrNull() ?: 20, format = v["format"].orEmpty(),
            msgTg = v["msgTg"]?.toLongOrNull() ?: 0L))
        saved.value = "Saved"
    }) { Text("Save DMR APRS") }
    if (saved.value.isNotBlank()) Text(saved.value)
}
