/*
 * Renders the form for editing one DMR server entry, as a column of text fields, dropdowns and
 * switches. Every value lives in a MutableState supplied by the caller, and each edit writes
 * straight back into it, so the caller owns the data and any saving. The open or closed state of
 * the three menus is passed in the same way. Choosing a network enables the master dropdown, and
 * picking a master fills the host and port fields. Numeric fields strip non-digits as the user
 * types, and some also cap the length.
 */
package se.lornefen.darthvader

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Draws the controls in a fixed order and holds no local state, so what is shown after
 * recomposition depends only on the states passed in. The identity list comes from the caller,
 * while the network and master lists are read from DmrHosts using ctx each time a menu's content
 * is composed.
 */
@Composable
internal fun DmrServerEditorContent(
    label: MutableState<String>,
    audioEd: MutableState<Boolean>,
    idMenu: MutableState<Boolean>,
    identity: MutableState<String>,
    identities: List<Map<String, String>>,
    netMenu: MutableState<Boolean>,
    network: MutableState<String>,
    ctx: Context,
    masterMenu: MutableState<Boolean>,
    server: MutableState<String>,
    port: MutableState<String>,
    password: MutableState<String>,
    showPw: MutableState<Boolean>,
    capsPw: MutableState<Boolean>,
    options: MutableState<String>,
    duplex: MutableState<Boolean>,
    autoconnect: MutableState<Boolean>,
    ts1: MutableState<String>,
    ts2: MutableState<String>,
    rxFreq: MutableState<String>,
    txFreq: MutableState<String>,
    colorCode: MutableState<String>,
    power: MutableState<String>,
    rxJitterWifi: MutableState<String>,
    rxJitterMobile: MutableState<String>,
    location: MutableState<String>,
    description: MutableState<String>,
    url: MutableState<String>,
    versionString: MutableState<String>,
    softwareName: MutableState<String>,
) {
    // 1. NAME
    DvTextField(
        label.value, { label.value = it },
        Modifier.fillMaxWidth(),
        label = { Text("Name") }, singleLine = true)
    // 2. Define Audio…
    if (UiMode.advanced(LocalContext.current)) OutlinedButton(
        { audioEd.value = true }, Modifier.fillMaxWidth(),
        enabled = label.value.isNotBlank()
    ) {
        // The button only appears when UiMode.advanced returns true for the current context, and
        // it stays disabled while the name is blank. A click only sets audioEd to true.
        Text(
            "Define Audio…", maxLines = 1, softWrap = false,
            overflow = TextOverflow.Ellipsis
        )
    }
    // 3. Identity dropdown
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // Opens the identity menu by raising idMenu. The menu closes again when it is dismissed or
        // when an entry is picked.
        OutlinedButton(
            { idMenu.value = true }, Modifier.fillMaxWidth()
        ) {
            // ifBlank also treats a callsign made only of whitespace as empty, so the placeholder
            // shows in that case as well.
            Text(
                identity.value.ifBlank { "Select identity…" },
                maxLines = 1, softWrap = false,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The menu sits in the same Box as the button, so it drops down from the button's top-left
        // corner.
        DropdownMenu(
            expanded = idMenu.value,
            onDismissRequest = { idMenu.value = false }) {
            for (id in identities) {
                // Only the callsign is stored as the identity. A missing callsign stores "", and
                // the button then falls back to its placeholder text. A missing dmrId renders as
                // "null" in the label.
                val cs = id["callsign"] ?: ""
                // Each entry reads as callsign, a bullet, then dmrId; for example, callsign "AB"
                // with dmrId "42" shows "AB • 42".
                DropdownMenuItem(
                    text = { Text("$cs • ${id["dmrId"]}") },
                    onClick = {
                        identity.value = cs; idMenu.value =
                        false
                    })
            }
        }
    }
    // 4. Network dropdown
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // Shows the chosen network name, or a placeholder when none is chosen.
        OutlinedButton(
            { netMenu.value = true }, Modifier.fillMaxWidth()
        ) {
            Text(
                network.value.ifBlank { "Select network…" },
                maxLines = 1, softWrap = false,
                overflow = TextOverflow.Ellipsis
            )
        }
        DropdownMenu(
            expanded = netMenu.value,
            onDismissRequest = { netMenu.value = false }) {
            // The list is read from DmrHosts inside the menu content, so it reflects whatever is
            // cached when the menu is composed.
            val nets = DmrHosts.networks(ctx)
            // When the cache has no networks, one disabled entry with a no-op click is shown
            // instead, so the menu never opens empty.
            if (nets.isEmpty()) DropdownMenuItem(
                { Text("(no DMR networks)") },
                {}, enabled = false)
            for (nm in nets) {
                // Blank names are skipped. If every cached name is blank, the list is not empty,
                // so the menu shows no entries and no placeholder either.
                if (nm.isNotBlank()) DropdownMenuItem(
                    {
                        Text(
                            nm, maxLines = 1, softWrap = false,
                            overflow = TextOverflow.Ellipsis
                        )
                    },
                    {
                        // Choosing a network does not clear server or port. A non-blank choice
                        // other than "Custom" makes the master section below appear on the next
                        // composition.
                        network.value = nm
                        netMenu.value = false
                    })
            }
        }
    }
    // 5. Master dropdown (only if not Custom / blank)
    if (network.value.isNotBlank() && network.value != "Custom") {
        // This section is shown only when the network is non-blank and not exactly "Custom". The
        // comparison is case-sensitive.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                { masterMenu.value = true }, Modifier.fillMaxWidth()
            ) {
                // The label is always the same prompt; the chosen master shows up only in the host
                // and port fields.
                Text(
                    "Select Master…", maxLines = 1,
                    softWrap = false, overflow = TextOverflow.Ellipsis
                )
            }
            DropdownMenu(
                expanded = masterMenu.value,
                onDismissRequest = { masterMenu.value = false }) {
                // Masters are looked up for the currently selected network each time the menu
                // content is composed.
                val ms =
                    DmrHosts.masters(ctx, network.value)
                // An empty result shows one disabled hint entry with a no-op click.
                if (ms.isEmpty()) DropdownMenuItem(
                    { Text("(no masters cached — fetch from Masters screen)") },
                    {}, enabled = false)
                for (m in ms) {
                    // Splits hostPort at its last colon, so any earlier colons stay in the host
                    // part. For example, "a.example:62031" gives "a.example" and "62031". With no
                    // colon, the whole string becomes the host and the port defaults to "55555".
                    val adr = m.hostPort.substringBeforeLast(':')
                    val prt = m.hostPort.substringAfterLast(':', "55555")
                    val nm = m.label
                    // The entry shows the host and port that a click would store, followed by the
                    // master's label.
                    DropdownMenuItem(
                        {
                            Text(
                                "$adr:$prt  $nm", maxLines = 1,
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis
                            )
                        },
                        {
                            // Host and port are written together so they always come from the same
                            // master, and then the menu closes.
                            server.value = adr; port.value =
                            prt; masterMenu.value = false
                        })
                }
            }
        }
    }
    // 6. host : port side by side
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The host field takes all the width left over after the port field's fixed 120 dp.
        HostField(
            server.value, { server.value = it },
            "Master server host", Modifier.weight(1f)
        )
        PortField(
            port.value, { port.value = it },
            Modifier.width(120.dp)
        )
    }
    // 7. Password (hide) + CAPS/Show buttons
    DvTextField(
        password.value,
        { password.value = if (capsPw.value) it.uppercase() else it },
        Modifier.fillMaxWidth(),
        label = { Text("Password (blank for none)") }, singleLine = true,
        visualTransformation = if (showPw.value) VisualTransformation.None
        else PasswordVisualTransformation(),
        trailingIcon = {
            val t = MaterialTheme.colorScheme.onSurface
            Row {
                // Toggling CAPS only affects later edits, which are uppercased as they are typed.
                // Text already entered is left unchanged.
                IconButton({ capsPw.value = !capsPw.value }) { Text("CAPS", color = t) }
                // Switches the field between masked and plain display; the stored password is the
                // same either way.
                IconButton({ showPw.value = !showPw.value }) { Text("SHOW", color = t) }
            }
        })
    // 8. Options
    DvTextField(
        options.value, { options.value = it },
        Modifier.fillMaxWidth(),
        label = { Text("Options") }, singleLine = true)
    // 9. Duplex toggle (inline)
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Writes the switch position straight into duplex.
        Switch(
            duplex.value, { duplex.value = it })
        Text("  Duplex")
    }
    // 10. Auto-connect toggle
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Writes the switch position straight into autoconnect.
        Switch(
            autoconnect.value, { autoconnect.value = it })
        Text("  Auto-connect on start")
    }
    // 11. Slot 1 : Slot 2
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Keeps only digits and has no length cap; for example, "9a1" becomes "91". TS2 behaves
        // the same.
        DvTextField(
            ts1.value, { ts1.value = it.filter(Char::isDigit) },
            Modifier.weight(1f),
            label = { Text("Slot 1 (TS1)") }, singleLine = true)
        DvTextField(
            ts2.value, { ts2.value = it.filter(Char::isDigit) },
            Modifier.weight(1f),
            label = { Text("Slot 2 (TS2)") }, singleLine = true)
    }
    // 12. Frequency Rx / Tx
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both frequency fields keep digits only and have no length cap, so any number of digits
        // can be entered.
        DvTextField(
            rxFreq.value,
            { rxFreq.value = it.filter(Char::isDigit) },
            Modifier.weight(1f),
            label = { Text("Frequency Rx (Hz)") }, singleLine = true)
        DvTextField(
            txFreq.value,
            { txFreq.value = it.filter(Char::isDigit) },
            Modifier.weight(1f),
            label = { Text("Frequency Tx (Hz)") }, singleLine = true)
    }
    // 13. Color Code / Power
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Drops non-digits first and then keeps the first two characters. For example, "1x7"
        // becomes "17" and "123" becomes "12".
        DvTextField(
            colorCode.value,
            { colorCode.value = it.filter(Char::isDigit).take(2) },
            Modifier.weight(1f),
            label = { Text("Color Code (0-15)") }, singleLine = true)
        // Filters the same way as the colour code, so at most two digits are stored, covering 0 to
        // 99.
        DvTextField(
            power.value,
            { power.value = it.filter(Char::isDigit).take(2) },
            Modifier.weight(1f),
            label = { Text("Power (0-99)") }, singleLine = true)
    }
    // per-connection jitter buffer — Wi-Fi : mobile side by side.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each jitter field keeps at most four digits, covering 0 to 9999 ms. For example, "12345"
        // becomes "1234".
        DvTextField(
            rxJitterWifi.value,
            { rxJitterWifi.value = it.filter { c -> c.isDigit() }.take(4) },
            Modifier.weight(1f),
            label = { Text("Rx jitter Wi-Fi (ms)") }, singleLine = true)
        DvTextField(
            rxJitterMobile.value,
            { rxJitterMobile.value = it.filter { c -> c.isDigit() }.take(4) },
            Modifier.weight(1f),
            label = { Text("Rx jitter mobile (ms)") }, singleLine = true)
    }
    // This hint sits under the row and applies to both jitter fields.
    Text(
        "0 = off. Mobile data has more jitter — a deeper buffer here stops stutter.",
        style = MaterialTheme.typography.bodySmall
    )
    // 14. Location
    DvTextField(
        location.value, { location.value = it },
        Modifier.fillMaxWidth(),
        label = { Text("Location") }, singleLine = true)
    // 15. Description
    DvTextField(
        description.value, { description.value = it },
        Modifier.fillMaxWidth(),
        label = { Text("Description") }, singleLine = true)
    // 16. URL
    DvTextField(
        url.value, { url.value = it }, Modifier.fillMaxWidth(),
        label = { Text("URL") }, singleLine = true)
    // 17. Version Name
    DvTextField(
        versionString.value, { versionString.value = it },
        Modifier.fillMaxWidth(),
        label = { Text("Version Name") }, singleLine = true)
    // 18. Brand Name
    DvTextField(
        softwareName.value, { softwareName.value = it },
        Modifier.fillMaxWidth(),
        label = { Text("Brand Name") }, singleLine = true)
}
