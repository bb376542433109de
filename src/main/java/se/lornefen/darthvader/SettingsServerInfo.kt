/*
 * Draws one settings row for a server entry stored as a string map, with a title, a one-line
 * summary and an edit button. Pressing the button puts this entry's map into the shared editor
 * state and sets the new-entry flag to false, so code reading those two states treats it as an
 * edit of an existing entry.
 */
package se.lornefen.darthvader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.SettingsServerInfo(
    s: Map<String, String>,
    svxEditor: MutableState<Map<String, String>>,
    svxNew: MutableState<Boolean>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Weight 1 gives the text column all the width the button leaves, so the button stays
        // pinned at the row's end.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A blank label falls back to the server name; a missing label shows nothing
            Text(
                s["label"]?.let { if (it.isBlank()) s["server"] ?: "" else it } ?: "",
                style = MaterialTheme.typography.titleMedium
            )
            // An entry without a protocol key shows "v2", so server "a" with callsign "b" reads "a
            // · b · v2".
            Text(
                "${s["server"]}  ·  ${s["callsign"] ?: ""}  ·  ${s["protocol"] ?: "v2"}",
                style = MaterialTheme.typography.bodySmall
            )
        }
        IconButton(
            onClick = {
                svxEditor.value = s
                svxNew.value = false
            }
        ) {
            settingsIcon()
        }
    }
}
