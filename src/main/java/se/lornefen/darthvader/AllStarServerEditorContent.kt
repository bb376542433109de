/*
 * Renders the form body for one AllStar server entry as a composable lambda that reads and writes
 * caller-owned MutableState holders, so each edit lands directly in state the caller keeps and
 * reads back. The value of mode picks one of three field groups: "via" shows host, port, node
 * number and AMI credentials; "nodeless" shows a password and a usage hint; any other value shows
 * own-node registration fields. The label field, callsign field, mode selector and auto-connect
 * switch appear in every mode. The audio button only sets audioEd to true and leaves the rest to
 * the caller.
 */
package se.lornefen.darthvader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** The AllStar server editor form body. */
internal class AllStarServerEditorContent(
    private val label: MutableState<String>,
    private val audioEd: MutableState<Boolean>,
    private val modeMenu: MutableState<Boolean>,
    private val modeLabels: Map<String, String>,
    private val mode: MutableState<String>,
    private val regPort: MutableState<String>,
    private val callsign: MutableState<String>,
    private val host: MutableState<String>,
    private val port: MutableState<String>,
    private val node: MutableState<String>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val aslPass: MutableState<String>,
    private val ownNode: MutableState<String>,
    private val secret: MutableState<String>,
    private val target: MutableState<String>,
    private val regHost: MutableState<String>,
    private val localPort: MutableState<String>,
    private val autoconnect: MutableState<Boolean>,
) : @Composable () -> Unit {
    /**
     * Every state read here is read through .value during composition, so changing any of these
     * holders from outside recomposes the form.
     */
    @Composable
    override fun invoke() {
        DvTextField(value = label.value, onValueChange = { label.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Label") }, singleLine = true)
        // Enabled only once the entry has a label.
        if (UiMode.advanced(LocalContext.current)) OutlinedButton(
            onClick = { audioEd.value = true },
            enabled = label.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Audio: embed current live settings") }
        // The Box is the menu's parent, so the DropdownMenu opens at the button's position rather
        // than elsewhere in the form.
        Box(modifier = Modifier.fillMaxWidth()) {
            OutlinedButton(onClick = { modeMenu.value = true }, modifier = Modifier.fillMaxWidth()) {
                // When mode.value is not a key of modeLabels, for example a blank string, the
                // button shows the placeholder while the else branch below still draws the
                // own-node fields.
                Text(modeLabels[mode.value] ?: "Connect via…")
            }
            DropdownMenu(expanded = modeMenu.value, onDismissRequest = { modeMenu.value = false }) {
                // Items follow the iteration order of the map that is passed in. One click stores
                // the map key, not the shown text, into mode and closes the menu.
                for ((mo, text) in modeLabels) {
                    DropdownMenuItem(
                        text = { Text(text) },
                        onClick = { mode.value = mo; modeMenu.value = false },
                    )
                }
            }
        }
        // Each edit is uppercased before it is stored, so typing "ab1cd" keeps "AB1CD".
        DvTextField(value = callsign.value,
                    onValueChange = { callsign.value = it.uppercase() },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Callsign") }, singleLine = true)
        // Only the exact strings "via" and "nodeless" are matched, so a mode value with different
        // case or spacing falls through to the last branch.
        if (mode.value == "via") {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                HostField(value = host.value, onValueChange = { host.value = it }, label = "Node host",
                          modifier = Modifier.weight(1f))
                PortField(value = port.value, onValueChange = { port.value = it }, modifier = Modifier.width(120.dp))
            }
            // Non-digits are dropped on every edit, so pasting "2000-1" stores "20001". There is
            // no length cap here, unlike the registration port.
            DvTextField(value = node.value,
                        onValueChange = { node.value = it.filter { c -> c.isDigit() } },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Node number") }, singleLine = true)
            DvTextField(value = username.value, onValueChange = { username.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("AMI username") }, singleLine = true)
            DvTextField(value = password.value, onValueChange = { password.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("AMI secret") }, singleLine = true)
        } else if (mode.value == "nodeless") {
            DvTextField(value = aslPass.value, onValueChange = { aslPass.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("AllStarLink password (blank = public)") }, singleLine = true)
            // This text is fixed help and does not depend on any state.
            Text("Pick a node on the main screen: type  *3<node>  (e.g. *345225), and *1 " +
                 "to disconnect. No host/port/node here — works behind NAT/CGNAT with no " +
                 "port-forward.", style = MaterialTheme.typography.bodySmall)
        } else {
            // This branch covers every mode value other than the two checked above, including a
            // blank one.
            DvTextField(value = ownNode.value,
                        onValueChange = { ownNode.value = it.filter { c -> c.isDigit() } },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Your ASL node number") }, singleLine = true)
            DvTextField(value = secret.value, onValueChange = { secret.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Your ASL node password (from registration)") }, singleLine = true)
            // Digits only, with no length cap. Pasting "#12 34" stores "1234".
            DvTextField(value = target.value,
                        onValueChange = { target.value = it.filter { c -> c.isDigit() } },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Target node number") }, singleLine = true)
            // The host field takes the width left over after the fixed 120 dp port field. The port
            // filter runs before take(5), so "ab1234567" becomes "12345".
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                HostField(value = regHost.value, onValueChange = { regHost.value = it },
                          label = "Registration server", modifier = Modifier.weight(1f))
                // Digits only, at most five (a port number).
                DvTextField(value = regPort.value,
                            onValueChange = { regPort.value = it.filter { c -> c.isDigit() }.take(5) },
                            modifier = Modifier.width(120.dp),
                            label = { Text("Port") }, singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            }
            // Non-digits are removed but the length is not capped, so "1234a" stores "1234" while
            // "123456" is kept whole.
            DvTextField(value = localPort.value,
                        onValueChange = { localPort.value = it.filter { c -> c.isDigit() } },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Local port") }, singleLine = true)
        }
        // The switch shows in every mode and writes autoconnect directly, so the caller sees the
        // toggle without a save step.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = autoconnect.value, onCheckedChange = { autoconnect.value = it })
            Text("  Auto-connect on start")
        }
    }
}
