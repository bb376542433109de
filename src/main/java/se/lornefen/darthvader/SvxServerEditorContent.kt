/*
 * Draws the reflector server editor as a stateless form: every value lives in a MutableState the
 * caller passes in, and each control writes its edits straight back into that state, some after
 * filtering the input. Each dropdown is opened by setting its Boolean state to true and closed by
 * setting it to false, on either a pick or a dismiss. The protocol value picks the auth field's
 * label and whether the certificate fields are shown. The full duplex switch decides whether the
 * always-open TX mode can be picked.
 */
package se.lornefen.darthvader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Fields of the reflector server editor: name, audio settings, host and port, callsign,
 * protocol and key, talkgroups, status port, hang time, node info, connection switches
 * and TX mode.
 */
@Composable
internal fun SvxServerEditorContent(
    label: MutableState<String>,
    audioEd: MutableState<Boolean>,
    server: MutableState<String>,
    port: MutableState<String>,
    callsign: MutableState<String>,
    protoMenu: MutableState<Boolean>,
    protocol: MutableState<String>,
    authKey: MutableState<String>,
    showKey: MutableState<Boolean>,
    certEmail: MutableState<String>,
    certDesc: MutableState<String>,
    tg: MutableState<String>,
    monitorTgs: MutableState<String>,
    statusPort: MutableState<String>,
    hangSecs: MutableState<String>,
    nodeInfo: MutableState<String>,
    autoconnect: MutableState<Boolean>,
    fullDuplex: MutableState<Boolean>,
    txModeMenu: MutableState<Boolean>,
    txMode: MutableState<String>,
) {
    DvTextField(
        label.value,
        { label.value = it },
        Modifier.fillMaxWidth(),
        label = { Text("Name (shown in grid)") },
        singleLine = true,
    )
    // Shown only when UiMode.advanced returns true for the current context. The button stays
    // disabled until the name has a non-whitespace character, so a name of three spaces still
    // disables it.
    if (UiMode.advanced(LocalContext.current)) OutlinedButton(
        onClick = { audioEd.value = true },
        modifier = Modifier.fillMaxWidth(),
        enabled = label.value.isNotBlank(),
    ) {
        Text("Audio settings")
    }
    // The host field takes whatever width the port field's fixed 120 dp leaves over.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        HostField(server.value, { server.value = it }, "Reflector host", Modifier.weight(1f))
        PortField(port.value, { port.value = it }, Modifier.width(120.dp))
    }
    DvTextField(
        callsign.value,
        { callsign.value = it.uppercase() },
        Modifier.fillMaxWidth(),
        label = { Text("Callsign") },
        singleLine = true,
    )
    // The Box is the anchor that places the dropdown at the button.
    Box(Modifier.fillMaxWidth()) {
        OutlinedButton(
            onClick = { protoMenu.value = true },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Protocol: ${protocol.value}")
        }
        DropdownMenu(
            expanded = protoMenu.value,
            onDismissRequest = { protoMenu.value = false },
        ) {
            // These literal strings are what the protocol state holds. The checks against "v3"
            // below only match because the spelling is exactly the same.
            listOf("v1", "v2", "v3").forEach { proto ->
                DropdownMenuItem(
                    text = { Text(proto) },
                    onClick = {
                        protocol.value = proto
                        protoMenu.value = false
                    },
                )
            }
        }
    }
    // When the mask is on, the field shows bullet characters, but the state still holds the plain
    // text. Both the trailing button and the mask read showKey, so flipping it swaps the label and
    // the masking together.
    DvTextField(
        authKey.value,
        { authKey.value = it },
        Modifier.fillMaxWidth(),
        label = { Text(if (protocol.value == "v3") "Auth password" else "Auth key") },
        singleLine = true,
        visualTransformation = if (showKey.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            TextButton(onClick = { showKey.value = !showKey.value }) {
                Text(if (showKey.value) "Hide" else "Show")
            }
        },
    )
    // v3 reflectors need certificate request details
    if (protocol.value == "v3") {
        DvTextField(
            certEmail.value,
            { certEmail.value = it },
            Modifier.fillMaxWidth(),
            label = { Text("Certificate e-mail") },
            singleLine = true,
        )
        DvTextField(
            certDesc.value,
            { certDesc.value = it },
            Modifier.fillMaxWidth(),
            label = { Text("Certificate description") },
            singleLine = true,
        )
    }
    DvTextField(
        tg.value,
        { tg.value = it.filter { c -> c.isDigit() } },
        Modifier.fillMaxWidth(),
        label = { Text("Talkgroup") },
        singleLine = true,
    )
    DvTextField(
        monitorTgs.value,
        { monitorTgs.value = it.filter { c -> c.isDigit() || c == ',' } },
        Modifier.fillMaxWidth(),
        label = { Text("Monitor talkgroups (comma separated)") },
        singleLine = true,
    )
    Text(
        "Talkgroups to listen to passively \u2014 traffic on any of them plays on its own, no PTT needed. All monitor TGs are equal (no priority).",
        style = MaterialTheme.typography.bodySmall,
    )
    DvTextField(
        statusPort.value,
        { statusPort.value = it.filter { c -> c.isDigit() }.take(5) },
        Modifier.fillMaxWidth(),
        label = { Text("Status port") },
        singleLine = true,
    )
    Text(
        "svxreflector's built-in HTTP status port. The Nodes page reads http://<this server's host>:<port>/status (svxreflector's own /status) only when you tap a node \u2014 never bulk \u2014 to show that node's full info. Different reflectors use different ports. Blank = Nodes shows only what the svx protocol gives (callsign + who is talking).",
        style = MaterialTheme.typography.bodySmall,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The field is alone in its Row, so weight 1f makes it fill the Row's width.
        DvTextField(
            hangSecs.value,
            { hangSecs.value = it.filter { c -> c.isDigit() }.take(4) },
            Modifier.weight(1f),
            label = { Text("Hang time (s)") },
            singleLine = true,
        )
    }
    DvTextField(
        nodeInfo.value,
        { nodeInfo.value = it },
        Modifier.fillMaxWidth(),
        label = { Text("Node info") },
        singleLine = true,
    )
    // The switch shows the stored Boolean and writes each toggle straight back to it.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(checked = autoconnect.value, onCheckedChange = { autoconnect.value = it })
        Text("  Auto-connect on start")
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(checked = fullDuplex.value, onCheckedChange = { fullDuplex.value = it })
        Text("  Full duplex (hear others while you talk)")
    }
    Text(
        "Full keeps RX playing while you transmit (reflector mix-minus-self). Off = half duplex (RX muted while you talk). Against a plain single-talker svxref it stays half duplex either way.",
        style = MaterialTheme.typography.bodySmall,
    )
    // Read once during composition, so the menu items' enabled flags are worked out again whenever
    // fullDuplex changes and causes a recomposition.
    val full = fullDuplex.value
    // The keys are the values stored in txMode and the values are the labels shown. mapOf keeps
    // insertion order, so the menu lists ptt, vox and open in that order.
    val txModes = mapOf(
        "ptt" to "PTT \u2014 push to talk",
        "vox" to "VOX \u2014 voice activated",
        "open" to "Open \u2014 always-open mic (full duplex)",
    )
    Box(Modifier.fillMaxWidth()) {
        OutlinedButton(
            onClick = { txModeMenu.value = true },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Falls back to the raw stored value when it is not one of the map's keys, so a stored
            // "xyz" shows as "xyz".
            Text(txModes[txMode.value] ?: txMode.value)
        }
        DropdownMenu(
            expanded = txModeMenu.value,
            onDismissRequest = { txModeMenu.value = false },
        ) {
            // A pick sets txMode to the key and closes the menu in a single click handler.
            txModes.forEach { (mode, text) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = {
                        txMode.value = mode
                        txModeMenu.value = false
                    },
                    // open mic needs full duplex
                    enabled = mode != "open" || full,
                )
            }
        }
    }
    Text(
        "PTT and VOX are half-duplex compatible \u2014 your RX is muted while you talk unless Full duplex is on. Open keeps the mic open the whole time like a phone call and needs Full duplex. Whether you hear others while you talk is Full duplex.",
        style = MaterialTheme.typography.bodySmall,
    )
}
