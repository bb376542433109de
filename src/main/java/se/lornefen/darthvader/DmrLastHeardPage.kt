/*
 * Shows every station heard, reads retention settings and formats ages for the heard list. The
 * page reloads LastHeardStore's entries on the IO dispatcher once a second and renders each row
 * through heardTalker. heardTalker shows a text callsign when there is one, and otherwise a
 * numeric ID enriched from RadioId and RepeaterId. The retention chooser is shared with Settings
 * and writes straight to LastHeardStore.
 */
package se.lornefen.darthvader

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Everyone heard, newest first, re-read every second while open. */
@Composable
internal fun DmrLastHeardPage(onClose: () -> Unit) {
    val ctx = LocalContext.current
    val rows = remember { mutableStateOf(emptyList<LhEntry>()) }
    LaunchedEffect(Unit) {
        while (true) {
            // The store is read on the IO dispatcher and the result is assigned back on the
            // composition's thread. The loop ends when the page closes.
            rows.value = withContext(Dispatchers.IO) { LastHeardStore.entries(ctx) }
            delay(1_000)
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Last heard", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton(onClose) { Text("Close") }
        }
        LastHeardRetention()
        if (rows.value.isEmpty()) Text("Nobody heard yet.")
        // Sampled once per composition, so ages are measured from the last redraw, which the
        // one-second reload triggers whenever the row list changes.
        val now = System.currentTimeMillis()
        rows.value.forEach { e ->
            Column(Modifier.padding(vertical = 6.dp)) {
                Text(heardTalker(ctx, e).visual)
                // A blank server shows as "-", for example "DMR · - · 2 min ago".
                Text("${e.mode} · ${e.server.ifBlank { "-" }} · ${age((now - e.ts) / 1000)}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** A heard row as Talker shows it: IDs through RadioId (DMR, NXDN), else RepeaterId; calls as text. */
internal fun heardTalker(ctx: Context, e: LhEntry): TalkerView {
    // A text callsign takes precedence. A source ID of 0 also takes this path, even with a blank
    // callsign, so 0 is never looked up.
    if (e.call.isNotBlank() || e.src == 0) return Talker.callsign(ctx, e.mode, e.call, spell = false)
    val rpt = RepeaterId.info(e.mode, e.src)
    val nxdn = e.mode == "NXDN"
    // RadioId details are used only when the mode starts with "DMR". NXDN takes its callsign and
    // country from RadioId and falls back to the repeater's, while other modes use only repeater
    // data.
    return Talker.numeric(ctx, e.mode, e.src, if (e.mode.startsWith("DMR")) RadioId.dmrInfo(e.src) else null,
        call = (if (nxdn) RadioId.nxdnCall(e.src) else null) ?: rpt?.call,
        country = (if (nxdn) RadioId.nxdnCountry(e.src) else null) ?: rpt?.country)
}

/**
 * Whole units, rounded down: 59 gives "59 s ago", 125 gives "2 min ago" and 7300 gives "2 h ago".
 * A timestamp in the future gives a negative value, which shows as "0 s ago".
 */
private fun age(s: Long) = when {
    s < 60 -> "${s.coerceAtLeast(0)} s ago"
    s < 3600 -> "${s / 60} min ago"
    else -> "${s / 3600} h ago"
}

/** How long last heard keeps its rows (LastHeardStore.setRetentionHours); on this page and in Settings. */
@Composable
internal fun LastHeardRetention() {
    val ctx = LocalContext.current
    // Loaded once. After that the local state follows the user's picks rather than the store.
    val hours = remember { mutableIntStateOf(LastHeardStore.retentionHours(ctx)) }
    Text("Keep last heard for")
    // The options run from 1 hour up to 168 hours, which is one week.
    Choices(listOf(1, 6, 12, 24, 72, 168), hours.intValue, { "$it h" }) {
        LastHeardStore.setRetentionHours(ctx, it); hours.intValue = it
    }
}
