/*
 * Provides two EchoLink screens over the "echolink" prefs. The operate page shows the engine's
 * online and QSO state, goes online with those prefs and connects to a typed node number. The
 * settings section saves each field change to the same prefs at once.
 */
package se.lornefen.darthvader

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

@Composable
internal fun EchoLinkOperatePage() {
    val ctx = LocalContext.current
    val tick = rememberTick()
    val node = remember { mutableStateOf("") }
    val peer = NativeCore.echoQsoPeer()
    // The QSO suffix is added only when echoQsoState is nonzero.
    Text("State: ${NativeCore.echoOnlineState()}" + if (NativeCore.echoQsoState() != 0) " · in QSO with $peer" else "")
    OutlinedButton({
        echoGoOnline(ctx.getSharedPreferences("echolink", Context.MODE_PRIVATE))
        tick.value++
    }) { Text("Go online") }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Non-digits are dropped as they are typed, so "12 34" becomes "1234"; Connect stays
        // disabled while the field is empty.
        DvTextField(node.value, { node.value = it.filter(Char::isDigit) }, Modifier.weight(1f),
            label = { Text("Node number") }, singleLine = true)
        OutlinedButton({ NativeCore.echoConnectNode(node.value.trim()); tick.value++ },
            enabled = node.value.isNotBlank()) { Text("Connect") }
    }
}

/** The EchoLink account, kept in the "echolink" domain as startup and Net read it; saved as typed. */
@Composable
internal fun EchoLinkSettings() {
    val ep = LocalContext.current.getSharedPreferences("echolink", Context.MODE_PRIVATE)
    SectionTitle("EchoLink")
    for ((key, text) in listOf("callsign" to "EchoLink callsign", "password" to "EchoLink password",
            "description" to "Description (location)", "servers" to "Directory servers")) {
        // Each field reads its saved value once, when first remembered; servers defaults to
        // servers.echolink.org and the rest to empty.
        val v = remember { mutableStateOf(ep.getString(key, if (key == "servers") "servers.echolink.org" else "") ?: "") }
        // Saved on every keystroke, with no Save step. The callsign is upper-cased before it is
        // shown and saved, so "abc" is stored as "ABC".
        DvTextField(v.value, { v.value = if (key == "callsign") it.uppercase() else it; ep.edit().putString(key, v.value).apply() },
            Modifier.fillMaxWidth(), label = { Text(text) }, singleLine = true,
            visualTransformation = if (key == "password") PasswordVisualTransformation() else VisualTransformation.None)
    }
    val auto = remember { mutableStateOf(ep.getBoolean("autoconnect", false)) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The switch saves autoconnect at once as well, with false as the default.
        Switch(auto.value, { auto.value = it; ep.edit().putBoolean("autoconnect", it).apply() })
        Text("  Go online on start")
    }
}
