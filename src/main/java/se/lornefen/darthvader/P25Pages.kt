/*
 * Holds the P25 operate page and the P25 settings section. The operate page lists live links from
 * NativeCore.p25ConnectedList and starts or stops them through P25Links. The settings section
 * edits the saved entries through PeerListSection. Its form fields write the label, host, port, tg
 * and autoconnect values of each entry.
 */
package se.lornefen.darthvader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
internal fun P25OperatePage() {
    val ctx = LocalContext.current
    // Each value of this map is shown as the talkgroup in the row status.
    val connected = polledLinks { NativeCore.p25ConnectedList() }
    // Start receives the whole saved entry map and stop receives only a label, which match what
    // P25Links.start and P25Links.stop take.
    LinkRows("p25", connected.mapValues { "connected, TG ${it.value}" }, { P25Links.start(ctx, it) }, { P25Links.stop(it) })
}

/** The P25 list; its form holds the keys P25Links reads (label, host:port, tg) and auto-connect. */
@Composable
internal fun P25Settings(guard: DirtyGuard) {
    val ctx = LocalContext.current
    // pick offers the HostLists.p25 entries, each turned into a list item by item().
    PeerListSection("P25", "p25", guard, ::splitHostForm, ::joinHostForm, pick = { HostLists.p25(ctx).map { it.item() } }) { form ->
        val label = form.str("label"); val host = form.str("host"); val port = form.str("port")
        // Each form.str or form.bool call gives a state keyed by the entry field; writing its
        // value edits the form.
        val tg = form.str("tg"); val auto = form.bool("autoconnect")
        DvTextField(label.value, { label.value = it }, Modifier.fillMaxWidth(), label = { Text("Label") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            HostField(host.value, { host.value = it }, "Reflector host", Modifier.weight(1f))
            PortField(port.value, { port.value = it }, Modifier.width(120.dp))
        }
        // Only digits are kept, but P25Links still reads tg with toIntOrNull: an empty field, or a
        // string such as "99999999999" that overflows Int, is sent as talkgroup 0.
        DvTextField(tg.value, { tg.value = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text("Talkgroup") }, singleLine = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = auto.value, onCheckedChange = { auto.value = it })
            Text("  Auto-connect on start")
        }
    }
}
