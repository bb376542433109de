/*
 * Renders the input fields for an M17 server entry. Each field is bound to a MutableState that the
 * caller passes in and keeps, so edits are written straight back and the caller reads the results
 * from the same holders. The audio-device button only sets audioEdState for the caller to act on,
 * and it shows only when UiMode.advanced is true.
 */
package se.lornefen.darthvader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

internal class M17ServerEditorContent(
    private val labelState: MutableState<String>,
    private val audioEdState: MutableState<Boolean>,
    private val hostState: MutableState<String>,
    private val portState: MutableState<String>,
    private val moduleState: MutableState<String>,
    private val autoconnectState: MutableState<Boolean>,
) {
    /**
     * Emits its children without a wrapping layout, so how they stack depends on the layout the
     * caller invokes this from.
     */
    @Composable
    fun Content() {
                DvTextField(
                    value = labelState.value,
                    onValueChange = { labelState.value = it },
                    label = { Text("Server label (required)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Stays disabled until the label holds a non-blank character, so the flag cannot
                // be set for an unnamed server.
                if (UiMode.advanced(LocalContext.current)) OutlinedButton(
                    onClick = { audioEdState.value = true },
                    enabled = labelState.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Edit Audio Devices")
                }
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Weight 1 gives the host field all the row width left after the fixed 120 dp
                    // port field and the 10 dp gap.
                    HostField(
                        value = hostState.value,
                        onValueChange = { hostState.value = it },
                        label = "Reflector host",
                        modifier = Modifier.weight(1f),
                    )
                    PortField(
                        value = portState.value,
                        onValueChange = { portState.value = it },
                        modifier = Modifier.width(120.dp),
                    )
                }
                // Input is uppercased before filtering, so lowercase letters are kept: typing "b7"
                // stores "B", pasting "xyz" stores "X", and digit-only input or a deletion leaves
                // the module empty.
                DvTextField(
                    value = moduleState.value,
                    onValueChange = {
                        // M17 modules are A-Z (one character).
                        moduleState.value = it.uppercase().filter { c -> c in 'A'..'Z' }.take(1)
                    },
                    label = { Text("Module (A-Z)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Switch(
                        checked = autoconnectState.value,
                        onCheckedChange = { autoconnectState.value = it },
                    )
                    // The leading spaces act as the gap after the switch, since this Row adds no
                    // spacing of its own.
                    Text("  Auto-connect on start")
                }
    }
}
