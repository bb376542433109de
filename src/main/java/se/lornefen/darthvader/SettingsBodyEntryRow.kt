/*
 * Draws one settings entry, held as a string map, as a row with a title, a subtitle that depends
 * on the mode, and an edit button. Pressing the button writes the entry into the shared editor
 * state and marks it as an existing entry rather than a new one.
 */
package se.lornefen.darthvader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun SettingsBodyEntryRow(
    s: Map<String, String>,
    aslEditor: MutableState<Map<String, String>?>,
    aslNew: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text all the width the icon button leaves.
        Column(modifier = Modifier
            .weight(1f)
            .padding(14.dp)) {
            // A blank label falls back to the host, but a missing label key shows empty text
            // rather than the host.
            Text(
                s["label"]?.ifBlank { s["host"] ?: "" } ?: "",
                style = MaterialTheme.typography.titleMedium
            )
            // A missing or unknown mode takes the via branch; any missing key in a template prints
            // as "null".
            val subtitle = when (s["mode"] ?: "via") {
                "iaxreg"   -> "IAX-reg node ${s["ownNode"]} → ${s["target"]}"
                "httpreg"  -> "HTTP-reg node ${s["ownNode"]} → ${s["target"]}"
                "nodeless" -> "nodeless · ${s["callsign"]} · pick node with *3<node>"
                else       -> "via ${s["host"]} · node ${s["node"]}"
            }
            Text(subtitle, style = MaterialTheme.typography.bodySmall)
        }
        // Both writes go to shared state, so anything reading them recomposes.
        IconButton(onClick = {
            aslEditor.value = s
            aslNew.value = false
        }) {
            Icon(Icons.Default.Edit, contentDescription = "Edit")
        }
    }
}
