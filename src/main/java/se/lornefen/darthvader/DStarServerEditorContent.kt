/*
 * Renders an editor form for a D-STAR reflector server entry as a composable in which every
 * control reads from and writes to a MutableState holder passed in by the caller, so the caller
 * owns the values and sees each edit at once. The protocol dropdown drives the rest of the form.
 * Picking a protocol from protoPort sets it and, when the map has a port for it, replaces the port
 * text. The protocol also decides whether the reflector callsign field is shown. Both module
 * fields are cut to a single uppercase letter on every keystroke, and protoMenu holds the
 * dropdown's open state across recompositions.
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DStarServerEditorContent(
    private val label: MutableState<String>,
    private val protoMenu: MutableState<Boolean>,
    private val protoPort: Map<String, Int>,
    private val protocol: MutableState<String>,
    private val port: MutableState<String>,
    private val host: MutableState<String>,
    private val reflMod: MutableState<String>,
    private val ourMod: MutableState<String>,
    private val reflName: MutableState<String>,
    private val autoconnect: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        run {
            // Label
            DvTextField(
                value = label.value,
                onValueChange = { label.value = it },
                label = { Text("Label") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )

            // Protocol dropdown
            Box(Modifier.fillMaxWidth()) {
                // Clicking only sets protoMenu to true; the DropdownMenu below sits in the same
                // Box, so it opens anchored to this button.
                OutlinedButton(
                    onClick = { protoMenu.value = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Protocol: ${protocol.value}")
                        // Shows the default port for the current protocol, or empty text when the
                        // protocol is not a key in protoPort.
                        Text(
                            text = protoPort[protocol.value]?.toString() ?: "",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                DropdownMenu(
                    expanded = protoMenu.value,
                    onDismissRequest = { protoMenu.value = false }
                ) {
                    // Items appear in the map's iteration order. Choosing one replaces any port
                    // the user typed with that protocol's default, written as decimal text (a
                    // value of 30001 becomes "30001"). The typed port is kept only if the map has
                    // no value for the key. The menu then closes.
                    protoPort.keys.forEach { p ->
                        DropdownMenuItem(
                            text = {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(p)
                                    Text(
                                        text = protoPort[p]?.toString() ?: "",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            },
                            onClick = {
                                protocol.value = p
                                port.value = protoPort[p]?.toString() ?: port.value
                                protoMenu.value = false
                            }
                        )
                    }
                }
            }

            // Host / Port
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The host field takes all width left over by the weight, while the port field
                // keeps a fixed 120 dp.
                HostField(
                    value = host.value,
                    onValueChange = { host.value = it },
                    label = "Reflector host",
                    modifier = Modifier.weight(1f)
                )
                // The port is held as a String, so it can be empty or non-numeric here; turning it
                // into a number is left to whoever reads the state.
                PortField(
                    value = port.value,
                    onValueChange = { port.value = it },
                    modifier = Modifier.width(120.dp)
                )
            }

            // Reflector / Our call modules
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Input is uppercased, stripped of anything outside A to Z, then cut to one
                // character. For example, "b1" becomes "B", "xy" becomes "X", and "3" becomes an
                // empty string.
                DvTextField(
                    value = reflMod.value,
                    onValueChange = { v ->
                        reflMod.value = v.uppercase().filter { it in 'A'..'Z' }.take(1)
                    },
                    label = {
                        Text(
                            text = "Reflector module",
                            style = MaterialTheme.typography.labelMedium,
                            fontFamily = Mono
                        )
                    },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                // Uses the same one-letter rule as the reflector module.
                DvTextField(
                    value = ourMod.value,
                    onValueChange = { v ->
                        ourMod.value = v.uppercase().filter { it in 'A'..'Z' }.take(1)
                    },
                    label = {
                        Text(
                            text = "Our call module",
                            style = MaterialTheme.typography.labelMedium,
                            fontFamily = Mono
                        )
                    },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
            }

            // Reflector callsign (not for DExtra)
            if (protocol.value != "DExtra") {
                // Uppercased and cut to eight characters, with no character filter, so "xrf012abc"
                // becomes "XRF012AB". The field is hidden only when the protocol is exactly
                // "DExtra". While it is hidden, reflName keeps its value and shows again when
                // another protocol is chosen.
                DvTextField(
                    value = reflName.value,
                    onValueChange = { v ->
                        reflName.value = v.uppercase().take(8)
                    },
                    label = {
                        Text(
                            text = "${protocol.value} reflector callsign",
                            style = MaterialTheme.typography.labelMedium,
                            fontFamily = Mono
                        )
                    },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // Autoconnect toggle
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The switch writes straight into autoconnect, with no confirmation step.
                Switch(
                    checked = autoconnect.value,
                    onCheckedChange = { autoconnect.value = it }
                )
                // The leading spaces in the text give the gap between the switch and its label.
                Text("  Auto-connect on start")
            }

        }
    }
}
