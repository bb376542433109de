/*
 * Two Compose screens for the station account: one works on a logged-in account's data, the other
 * sets the server, logs in or out and stores the update check-in URL. The operate page loads
 * settings, inbox, positions and routes once in a LaunchedEffect, runs each fetch on
 * Dispatchers.IO and renders each result as it arrives. Each save or send goes through a local io
 * helper whose returned string becomes the status line. The settings form is a PeerForm keyed by
 * short names such as "lat" and "min", which the save button reads back and converts. Routes are a
 * snapshot state list edited in place by index.
 */
package se.lornefen.darthvader

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The logged-in account's data: settings (shown, edited, saved), a message, inbox, positions, routes. */
@Composable
internal fun AccountOperatePage() {
    val ctx = LocalContext.current
    // The check runs on every recomposition before any remember call, so a logged-out account gets
    // only this line and the page creates no state.
    if (!Account.loggedIn(ctx)) { Text("Not logged in: log in under Settings, Account."); return }
    val scope = rememberCoroutineScope()
    // busy starts true, so Save settings stays disabled until something sets it false; in this
    // file only showAccountSettings is handed busy.
    val busy = remember { mutableStateOf(true) }
    val status = remember { mutableStateOf("") }
    val form = remember { mutableStateOf(PeerForm(emptyMap())) }
    val inbox = remember { mutableStateOf(emptyList<ApiMessage>()) }
    val positions = remember { mutableStateOf(emptyList<ApiPosition>()) }
    val routes = remember { mutableStateListOf<ApiRoute>() }
    val dest = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    // Runs block on the IO dispatcher and stores its returned text in status; callers turn
    // exceptions into text themselves with runCatching, so the block always has a message to
    // return.
    fun io(block: () -> String) = scope.launch { status.value = withContext(Dispatchers.IO) { block() } }
    // Keyed on Unit, so loading runs once per entry into composition, not on each recomposition;
    // the fetches run one after another, so a slow inbox delays positions and routes.
    LaunchedEffect(Unit) {
        showAccountSettings(ctx, busy, status)
        // When loadAccountSettings gives null the form keeps its empty map; otherwise every number
        // and flag is turned into a string field, e.g. a beacon of true becomes "true", the form
        // the save button compares against.
        withContext(Dispatchers.IO) { loadAccountSettings(ctx) }?.let { s ->
            form.value = PeerForm(mapOf("lat" to "${s.latitude}", "lon" to "${s.longitude}", "symbol" to s.symbol,
                "ssid" to s.beaconSsid, "comment" to s.comment, "beacon" to "${s.beacon}", "min" to "${s.beaconMin}"))
        }
        inbox.value = withContext(Dispatchers.IO) { Account.inbox(ctx) }
        positions.value = withContext(Dispatchers.IO) { Account.positions(ctx) }
        // routes is remembered and starts empty, and this effect runs once, so addAll fills it a
        // single time.
        routes.addAll(withContext(Dispatchers.IO) { Account.routes(ctx) })
    }
    if (status.value.isNotEmpty()) Text(status.value)
    SectionTitle("APRS settings")
    // The fields below bind to the states held by this form, so typing changes the form and not
    // the loaded settings.
    val f = form.value
    listOf("lat" to "Latitude", "lon" to "Longitude", "symbol" to "Symbol", "ssid" to "Beacon SSID", "comment" to "Comment")
        .forEach { (k, l) -> Field(f.str(k), l) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The checkbox reads and writes the form's "beacon" flag, the value the save button later
        // reads back from values().
        Checkbox(f.bool("beacon").value, { f.bool("beacon").value = it })
        Text("Beacon", Modifier.weight(1f))
        Field(f.str("min"), "Minutes", Modifier.weight(1f))
    }
    Button({
        // Unparsable input falls back instead of failing: a blank latitude saves as 0.0, a minutes
        // field of "abc" saves as 20, and beacon is on only for the exact string "true".
        val v = f.values()
        val s = AprsAccountSettings(v["lat"]?.toDoubleOrNull() ?: 0.0, v["lon"]?.toDoubleOrNull() ?: 0.0, v["symbol"].orEmpty(),
            v["ssid"].orEmpty(), v["comment"].orEmpty(), v["beacon"] == "true", v["min"]?.toIntOrNull() ?: 20)
        // runCatching folds an exception into the same failure text as a false result, so a
        // network error also shows "Could not save settings".
        io { if (runCatching { Account.setSettings(ctx, s) }.getOrDefault(false)) "Settings saved" else "Could not save settings" }
    }, enabled = !busy.value) { Text("Save settings") }
    SectionTitle("Send message")
    Field(dest, "To")
    Field(msg, "Message")
    Button({
        // Destination and text are copied before launching, so the IO block sends what was on
        // screen at the click even if the fields change meanwhile.
        val d = dest.value; val t = msg.value
        io { if (runCatching { Account.sendMessage(ctx, d, t) }.getOrDefault(false)) "Message sent" else "Sending failed" }
    }) { Text("Send message") }
    SectionTitle("Inbox")
    inbox.value.forEach { Text("${it.src} → ${it.dest}: ${it.text}  ${it.ackStatus}") }
    SectionTitle("Positions")
    positions.value.forEach { Text("${it.callsign}  ${it.lat}, ${it.lon}  ${it.dmrId}") }
    SectionTitle("Digipeater routes")
    // Looping over a copy lets the remove button change routes without disturbing this loop; each
    // edit replaces the item at index i with a changed copy, which the state list registers as a
    // change.
    routes.toList().forEachIndexed { i, r ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            DvTextField(r.node, { routes[i] = r.copy(node = it) }, Modifier.weight(1f), label = { Text("Node") }, singleLine = true)
            DvTextField(r.ssid, { routes[i] = r.copy(ssid = it) }, Modifier.weight(1f), label = { Text("SSID") }, singleLine = true)
            DvTextField(r.dmrid, { routes[i] = r.copy(dmrid = it) }, Modifier.weight(1f), label = { Text("DMR ID") }, singleLine = true)
            // After removeAt(i) the rows below move up one place and recompose with their new
            // indices.
            TextButton({ routes.removeAt(i) }) { Text("✕") }
        }
    }
    Row {
        // The server keeps at most 16 routes.
        OutlinedButton({ routes.add(ApiRoute("", "", "")) }, enabled = routes.size < 16) { Text("Add route") }
        Button({
            // The list is copied at the click, so edits made while the save runs are not part of
            // that save.
            val l = routes.toList()
            io { if (runCatching { Account.setRoutes(ctx, l) }.getOrDefault(false)) "Routes saved" else "Could not save routes" }
        }) { Text("Save routes") }
    }
}

/**
 * Binds a single-line text field to a MutableState and writes every keystroke straight back; the
 * default modifier fills the width, and callers inside a Row pass a weight instead.
 */
@Composable
private fun Field(s: MutableState<String>, label: String, modifier: Modifier = Modifier.fillMaxWidth()) =
    DvTextField(s.value, { s.value = it }, modifier, label = { Text(label) }, singleLine = true)

/** Account server and login (Logout), and the check-in URL of the update check ("general"/"checkin_url"). */
@Composable
internal fun AccountSettings() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The URL is saved by setBaseUrl on every edit, not only when logging in.
    val url = remember { mutableStateOf(Account.baseUrl(ctx)) }
    val call = remember { mutableStateOf(Account.callsign(ctx)) }
    val pass = remember { mutableStateOf("") }
    val caps = remember { mutableStateOf(false) }
    val show = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // The initial status reflects a login that already exists when the screen opens.
    val status = remember { mutableStateOf(if (Account.loggedIn(ctx)) "Logged in as ${Account.callsign(ctx)}" else "") }
    SectionTitle("Account")
    HostField(url.value, { url.value = it; Account.setBaseUrl(ctx, it) }, "Account server URL", Modifier.fillMaxWidth())
    Field(call, "Account callsign")
    // With caps on, every change is uppercased as it is typed, so the password is sent exactly as
    // shown; PasswordToggleRow is given both the caps and show states.
    DvTextField(pass.value, { pass.value = if (caps.value) it.uppercase() else it }, Modifier.fillMaxWidth(),
        label = { Text("Account password") }, singleLine = true,
        visualTransformation = if (show.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = { PasswordToggleRow(caps, show) })
    Row {
        // busy is set before launching, so the button disables at once; loginAccount is handed
        // busy and status, and nothing else in this screen sets busy back to false.
        Button({ busy.value = true; scope.launch { loginAccount(ctx, call, pass, busy, status) } }, enabled = !busy.value) {
            Text("Log in")
        }
        // Logging out only replaces the status text; the typed callsign and password stay in their
        // fields.
        TextButton({ Account.logout(ctx); status.value = "Logged out" }) { Text("Log out") }
    }
    if (status.value.isNotEmpty()) Text(status.value)
    SectionTitle("Update check")
    val general = ctx.getSharedPreferences("general", Context.MODE_PRIVATE)
    // getString can return null, hence the fallback; the stored value is trimmed while the field
    // keeps the text as typed.
    val checkin = remember { mutableStateOf(general.getString("checkin_url", "") ?: "") }
    HostField(checkin.value, { checkin.value = it; general.edit().putString("checkin_url", it.trim()).apply() },
        "Check-in URL (blank: default)", Modifier.fillMaxWidth())
}
