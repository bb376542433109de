/*
 * Runs DAPNET paging: the operate page and the settings form. The operate page polls Dapnet's
 * state text and page list once a second while it is shown. Start/Stop flips a local flag and
 * hands the wanted state to toggleDapnet in a coroutine, and sending runs Dapnet.send on the IO
 * dispatcher, then shows Dapnet.lastSend. The settings form reads Dapnet.config once, fills in a
 * default server and port where none is set, and writes every field back through Dapnet.save with
 * the host and port joined.
 */
package se.lornefen.darthvader

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Receive on/off, the live state, the received pages (newest last) and the send form. */
@Composable
internal fun DapnetOperatePage() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as "on" when Dapnet is not idle. After that it only changes on button presses, so it
    // can differ from the polled state text.
    val on = remember { mutableStateOf(Dapnet.stateText != "idle") }
    val state = remember { mutableStateOf(Dapnet.stateText) }
    val pages = remember { mutableStateOf(Dapnet.pages()) }
    LaunchedEffect(Unit) {
        // Refreshes the state and pages every second. The loop is cancelled when the page leaves
        // composition.
        while (true) { state.value = Dapnet.stateText; pages.value = Dapnet.pages(); delay(1000) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Receive: ${state.value}", Modifier.weight(1f))
        // The wanted value is captured before launching, so the coroutine acts on the state at
        // click time even if the button is pressed again quickly.
        Button({ on.value = !on.value; val want = on.value; scope.launch { toggleDapnet(want, ctx) } }) {
            Text(if (on.value) "Stop" else "Start")
        }
    }
    SectionTitle("Pages")
    if (pages.value.isEmpty()) Text("No pages received.")
    // Each page shows as "RIC <ric>/<function>: <text>", for example "RIC 1234/3: hello", in the
    // order Dapnet.pages returns them.
    pages.value.forEach { Text("RIC ${it.ric}/${it.func}: ${it.text}") }
    SectionTitle("Send a page")
    // The send form's fields are remembered only while the page is composed, so leaving the page
    // clears them.
    val text = remember { mutableStateOf("") }
    val calls = remember { mutableStateOf("") }
    val groups = remember { mutableStateOf("") }
    val emergency = remember { mutableStateOf(false) }
    val lastSend = remember { mutableStateOf(Dapnet.lastSend) }
    DvTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), label = { Text("Text") })
    DvTextField(calls.value, { calls.value = it }, Modifier.fillMaxWidth(), label = { Text("Callsigns (comma-separated)") }, singleLine = true)
    DvTextField(groups.value, { groups.value = it }, Modifier.fillMaxWidth(), label = { Text("Transmitter groups (comma-separated)") }, singleLine = true)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(emergency.value, { emergency.value = it })
        Text("Emergency")
    }
    Button({
        scope.launch {
            // The send runs off the main thread. lastSend is read only after it returns, and the
            // form fields are left as typed.
            withContext(Dispatchers.IO) { Dapnet.send(ctx, text.value, calls.value, groups.value, emergency.value) }
            lastSend.value = Dapnet.lastSend
        }
    }) { Text("Send page") }
    if (lastSend.value.isNotEmpty()) Text(lastSend.value)
}

/** Dapnet.save's settings; the default transmitter server is stored when none is saved. */
@Composable
internal fun DapnetSettings() {
    val ctx = LocalContext.current
    // The config is read once when the form first composes, and later edits elsewhere do not
    // refresh it.
    val c = remember { Dapnet.config(ctx) }
    val enabled = remember { mutableStateOf(c.enabled) }
    // A blank saved host shows the public transmitter server, and a port of zero or below shows
    // 43434.
    val server = remember { mutableStateOf(c.host.ifBlank { "dapnet.afu.rwth-aachen.de" }) }
    val port = remember { mutableStateOf(if (c.port > 0) c.port.toString() else "43434") }
    val txName = remember { mutableStateOf(c.txName) }
    val authKey = remember { mutableStateOf(c.authKey) }
    val user = remember { mutableStateOf(c.user) }
    val pass = remember { mutableStateOf(c.pass) }
    val apiHost = remember { mutableStateOf(c.apiHost) }
    val saved = remember { mutableStateOf("") }
    // Runs once with the initial server and port states, against the "pocsag" preferences.
    LaunchedEffect(Unit) { saveDefaultServer(ctx.getSharedPreferences("pocsag", Context.MODE_PRIVATE), server, port) }
    SectionTitle("DAPNET")
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(enabled.value, { enabled.value = it })
        Text("Receive pages (also at start)")
    }
    HostField(server.value, { server.value = it }, "Transmitter server", Modifier.fillMaxWidth())
    PortField(port.value, { port.value = it }, Modifier.fillMaxWidth())
    DvTextField(txName.value, { txName.value = it }, Modifier.fillMaxWidth(), label = { Text("Transmitter name") }, singleLine = true)
    DvTextField(authKey.value, { authKey.value = it }, Modifier.fillMaxWidth(), label = { Text("Auth key") }, singleLine = true,
        visualTransformation = PasswordVisualTransformation())
    DvTextField(user.value, { user.value = it }, Modifier.fillMaxWidth(), label = { Text("API user") }, singleLine = true)
    DvTextField(pass.value, { pass.value = it }, Modifier.fillMaxWidth(), label = { Text("API password") }, singleLine = true,
        visualTransformation = PasswordVisualTransformation())
    HostField(apiHost.value, { apiHost.value = it }, "API host", Modifier.fillMaxWidth())
    // Every field except the API password is trimmed, so spaces inside or around the password are
    // stored as typed. "Saved" then stays visible until the form leaves composition.
    Button({
        Dapnet.save(ctx, enabled.value, joinHostPort(server.value, port.value), txName.value.trim(), authKey.value.trim(),
            user.value.trim(), pass.value, apiHost.value.trim())
        saved.value = "Saved"
    }) { Text("Save DAPNET") }
    if (saved.value.isNotEmpty()) Text(saved.value)
}
