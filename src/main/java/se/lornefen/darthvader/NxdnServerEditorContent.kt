/*
 * Renders the NXDN server editor form and writes every edit straight back into the MutableState
 * holders that the caller passes in, so the caller keeps the values and sees each change. The
 * delegated properties below read and write those holders, and calling an instance like a function
 * (invoke) lays out the fields top to bottom. Because the state lives in the holders, the same
 * values survive each recomposition of this content.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Form content of the NXDN server editor, backed by the editor's state holders. */
internal class NxdnServerEditorContent(
    private val labelState: MutableState<String>,
    private val audioEdState: MutableState<Boolean>,
    private val hostState: MutableState<String>,
    private val portState: MutableState<String>,
    private val tgState: MutableState<String>,
    private val ranState: MutableState<String>,
    private val autoconnectState: MutableState<Boolean>,
) {

    /**
     * Each delegate reads or writes the matching holder's value, so reads inside invoke tie
     * recomposition to that state.
     */
    private var label by labelState
    private var audioEd by audioEdState
    private var host by hostState
    private var port by portState
    private var tg by tgState
    private var ran by ranState
    private var autoconnect by autoconnectState

    @Composable
    operator fun invoke() {
        DvTextField(
            value = label,
            onValueChange = { label = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Label") },
            singleLine = true
        )
        // The button exists only when UiMode.advanced is true for the current context. It is
        // disabled while the label is empty or whitespace-only, such as "  ". Tapping it only sets
        // the audioEd holder to true.
        if (UiMode.advanced(LocalContext.current)) OutlinedButton(
            onClick = { audioEd = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = label.isNotBlank(),
            content = { Text("Audio settings") }
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            HostField(
                value = host,
                onValueChange = { host = it },
                label = "Reflector host",
                modifier = Modifier.weight(1f)
            )
            PortField(
                value = port,
                onValueChange = { port = it },
                modifier = Modifier.width(120.dp)
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            DvTextField(
                value = tg,
                onValueChange = { tg = it.filter { c -> c.isDigit() } },
                modifier = Modifier.weight(1f),
                label = { Text("Talkgroup") },
                singleLine = true
            )
            // The same digit filter as the talkgroup applies, so "-5" becomes "5".
            DvTextField(
                value = ran,
                onValueChange = { ran = it.filter { c -> c.isDigit() } },
                modifier = Modifier.weight(1f),
                label = { Text("RAN") },
                singleLine = true
            )
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Switch(
                checked = autoconnect,
                onCheckedChange = { autoconnect = it }
            )
            // The leading spaces supply the gap, since this Row uses Arrangement.Start with no
            // spacing.
            Text("  Auto-connect on start")
        }
    }
}
