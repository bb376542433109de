/*
 * Renders the editing body for a YSF server entry, binding each control to a caller-owned
 * MutableState so every keystroke or toggle writes straight back into the caller's state. The only
 * derived value is whether the label is filled in, which gates the audio button. Pressing that
 * button just sets audioEd to true; what that opens is left to the state's holder.
 */
package se.lornefen.darthvader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Body of the YSF server editor — label, audio button, host + port row, options line and auto-connect switch. */
@Composable
fun YsfServerEditorContent(
    label: MutableState<String>,
    audioEd: MutableState<Boolean>,
    host: MutableState<String>,
    port: MutableState<String>,
    options: MutableState<String>,
    autoconnect: MutableState<Boolean>,
) {
    DvTextField(label.value, { label.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Label *") })
    // Recomputed on each recomposition; a whitespace-only label such as "  " counts as blank and
    // disables the audio button.
    val labelOk = label.value.isNotBlank()
    // The audio button exists only in advanced UI mode, checked against the current Context.
    if (UiMode.advanced(LocalContext.current)) OutlinedButton(
        onClick = { audioEd.value = true },
        modifier = Modifier.fillMaxWidth(),
        enabled = labelOk,
    ) { Text("Audio dir \u203A") }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Weight 1 gives the host field all row width left after the fixed 120 dp port field and
        // the 10 dp gap.
        HostField(host.value, { host.value = it }, "Reflector host", Modifier.weight(1f))
        PortField(port.value, { port.value = it }, Modifier.width(120.dp))
    }
    // The options text is stored exactly as typed, with no parsing or validation here.
    DvTextField(options.value, { options.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Options suffix (R:123 A:456 …)") })
    Text(
        "DG-ID RX/TX are set on the YSF page.",
        style = MaterialTheme.typography.bodySmall,
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(checked = autoconnect.value, onCheckedChange = { autoconnect.value = it })
        Text("  Auto-connect on start")
    }
}
