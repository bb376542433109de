/*
 * Settings sections for the station identity and theme, audio routing and cues, and databases,
 * plus small shared controls. Each pick is written straight through to its owner, such as CheckIn,
 * Announcer, AudioRoute or AudioPrio, and settingsTick is then bumped so every section that reads
 * it recomposes with current values. The audio tuning part appears only while the advanced UI is
 * on, which is why the Advanced switch also bumps the tick. Choices and SwitchRow hold no state;
 * SliderRow keeps the thumb locally until a drag ends.
 */
package se.lornefen.darthvader

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** Bumped when a setting here changes, so the sections re-read their prefs (e.g. UiMode). */
private val settingsTick = mutableIntStateOf(0)

@Composable
internal fun GeneralSettings() {
    val ctx = LocalContext.current
    // Reading the counter makes this section recompose on every settings change.
    settingsTick.intValue
    var call by remember { mutableStateOf(CheckIn.savedCallsign(ctx)) }
    SectionTitle("General")
    Row(verticalAlignment = Alignment.CenterVertically) {
        DvTextField(call, { call = it }, Modifier.weight(1f), label = { Text("Station callsign") }, singleLine = true)
        // After saving, the field is reloaded from storage, so it shows the callsign as stored
        // rather than as typed.
        TextButton({ CheckIn.setCallsign(ctx, call); call = CheckIn.savedCallsign(ctx) }) { Text("Set callsign") }
    }
    Text("Theme")
    Choices(ThemeMode.entries, ThemeState.mode, { if (it == ThemeMode.HighContrast) "High contrast" else it.name }) {
        ThemePrefs.save(ctx, it); ThemeState.mode = it
    }
    // The tick bump makes the audio section show or hide its tuning part right away.
    SwitchRow("Advanced UI (audio chains and tuning)", UiMode.advanced(ctx)) { UiMode.setAdvanced(ctx, it); settingsTick.intValue++ }
}

@Composable
internal fun AudioSettings() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    settingsTick.intValue
    // Every audio setter below calls this after writing, so all sections re-read their prefs.
    val changed = { settingsTick.intValue++ }
    SectionTitle("Audio")
    Text("Output route")
    val routes = AudioRoute.available(ctx)
    // The current route is matched by label, so if no available route has that label, no chip is
    // selected.
    val route = AudioRoute.current(ctx)
    Choices(routes, routes.firstOrNull { it.label == route }, { it.label }) { AudioRoute.select(ctx, it.type); changed() }
    SwitchRow("Connect and disconnect cues", Announcer.enabled(ctx)) { Announcer.setEnabled(ctx, it); changed() }
    Text("Connect cue")
    Choices(CUES, Announcer.connectMode(ctx), { it }) { Announcer.setConnectMode(ctx, it); changed() }
    Text("Disconnect cue")
    Choices(CUES, Announcer.disconnectMode(ctx), { it }) { Announcer.setDisconnectMode(ctx, it); changed() }
    SliderRow("Cue volume", Announcer.cueVolume(ctx), 0..100, "%") { Announcer.setCueVolume(ctx, it); changed() }
    SliderRow("Re-announce window", Announcer.announceWindowMin(ctx), 0..120, "min") { Announcer.setAnnounceWindowMin(ctx, it); changed() }
    Row {
        OutlinedButton({ Announcer.testCue(ctx) }) { Text("Test cue") }
        OutlinedButton({ scope.launch { playTestTone() } }, Modifier.padding(start = 8.dp)) { Text("Test tone") }
    }
    // Tuning: only with the advanced UI.
    if (!UiMode.advanced(ctx)) return
    SwitchRow("RX band-pass filter", AudioFilters.on(ctx)) { AudioFilters.setOn(ctx, it); changed() }
    Text("Audio priority")
    // The blank first option shows as "None"; the rest are the audio keys of every saved
    // connection.
    Choices(listOf("") + savedConnKeys(ctx), AudioPrio.current(ctx), { it.ifBlank { "None" } }) { AudioPrio.set(ctx, it); changed() }
    SliderRow("TX reply hold", AudioPrio.txHoldS(ctx), 0..60, "s") { AudioPrio.setTxHoldS(ctx, it); changed() }
}

/**
 * The cue modes shared by the connect and disconnect choices, shown as written.
 */
private val CUES = listOf("off", "beep", "voice")

/** The audio keys of the saved connections, as the links push their chains (ChainStore.connKey, SipStore.connKey). */
private fun savedConnKeys(ctx: Context): List<String> =
    listOf("dmr" to "DMR", "svx" to "SvxLink", "allstar" to "AllStar", "ysf" to "YSF", "nxdn" to "NXDN", "m17" to "M17", "p25" to "P25")
        .flatMap { (domain, mode) ->
            loadList(ctx.getSharedPreferences(domain, Context.MODE_PRIVATE), "peers").map { ChainStore.connKey(mode, it["label"].orEmpty()) }
        } + ChainStore.connKey("EchoLink", "") + SipStore.load(ctx).map { SipStore.connKey(it["label"].orEmpty()) }

@Composable
internal fun DbSettings() = Column {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val dbStatus = remember { mutableStateOf("") }
    val updating = remember { mutableStateOf(false) }
    SectionTitle("Databases")
    // updating is set before launching, so the button disables at once; refreshDbStatus is handed
    // both states.
    Button({ updating.value = true; scope.launch { refreshDbStatus(ctx, dbStatus, updating) } }, enabled = !updating.value) {
        DbUpdateButtonLabel(updating)
    }
    DbStatusText(dbStatus)
    LastHeardRetention()
}

/** One choice of several, as chips that wrap. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun <T> Choices(options: List<T>, selected: T?, label: (T) -> String, onPick: (T) -> Unit) =
    FlowRow(Modifier.fillMaxWidth()) {
        // A chip is selected when it equals selected, so a null selection, or one not in options,
        // leaves every chip unselected.
        options.forEach { o ->
            FilterChip(o == selected, { onPick(o) }, { Text(label(o)) }, Modifier.padding(end = 6.dp))
        }
    }

@Composable
private fun SwitchRow(text: String, on: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth().toggleable(on, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f))
        Switch(on, null)
    }

@Composable
private fun SliderRow(text: String, value: Int, range: IntRange, unit: String, onSet: (Int) -> Unit) {
    // Keyed on value, so a change from outside resets the thumb; while dragging only v and the
    // label change, and onSet runs once when the drag ends, e.g. 37.6 is shown and saved as 38.
    var v by remember(value) { mutableFloatStateOf(value.toFloat()) }
    Text("$text: ${v.roundToInt()} $unit")
    Slider(v, { v = it }, valueRange = range.first.toFloat()..range.last.toFloat(), onValueChangeFinished = { onSet(v.roundToInt()) })
}
