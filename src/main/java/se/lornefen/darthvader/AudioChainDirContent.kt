/*
 * Renders editing controls for one direction's ChainCfg held in a MutableState. Each control reads
 * the current value from state, builds a copy with one field changed, and passes it to
 * audioChainDirUpdate together with the context, key, callback and state holder. Because the
 * composable reads state.value, Compose recomposes it whenever that state is written.
 */
package se.lornefen.darthvader

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Card content for one audio chain direction: enable switch, preamp gain,
 * AGC, optional per-band equalizer and limiter ceiling. Every change is
 * stored and applied through [audioChainDirUpdate].
 */
class AudioChainDirContent(
    private val heading: String,
    private val ctx: Context,
    private val key: String,
    private val onApply: () -> Unit,
    private val state: MutableState<ChainCfg>,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called from inside a Column or
     * another ColumnScope receiver.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(heading, style = MaterialTheme.typography.titleMedium)

            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(
                    checked = state.value.enabled,
                    onCheckedChange = { audioChainDirUpdate(ctx, key, onApply, state, state.value.copy(enabled = it)) }
                )
                Text("  Enabled")
            }
            // toInt truncates toward zero, so a gain of 3.7 shows as "3 dB" and -0.5 shows as "0
            // dB".
            Text("Preamp: ${state.value.gainDb.toInt()} dB", style = MaterialTheme.typography.bodySmall)
            Slider(
                value = state.value.gainDb,
                onValueChange = { audioChainDirUpdate(ctx, key, onApply, state, state.value.copy(gainDb = it)) },
                valueRange = -20f..20f,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(checked = state.value.agc, onCheckedChange = { audioChainDirUpdate(ctx, key, onApply, state, state.value.copy(agc = it)) })
                Text("  AGC (auto level)")
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(checked = state.value.eqOn, onCheckedChange = { audioChainDirUpdate(ctx, key, onApply, state, state.value.copy(eqOn = it)) })
                Text("  Equalizer")
            }
            // Band sliders are only composed while eqOn is true; switching it off keeps the stored
            // eq values, because copy carries them over unchanged.
            if (state.value.eqOn) {
                // eq is indexed by each band's position in BAND_HZ, so eq must hold at least as
                // many entries as BAND_HZ.
                for ((i, hz) in ChainStore.BAND_HZ.withIndex()) {
                    Text("$hz Hz: ${state.value.eq[i].toInt()} dB", style = MaterialTheme.typography.bodySmall)
                    val band: Float = state.value.eq[i]
                    // Copying the array before writing leaves the current config's array
                    // untouched, so the new config gets an array of its own.
                    Slider(value = band, onValueChange = {
                        val n = state.value.eq.copyOf(); n[i] = it
                        audioChainDirUpdate(ctx, key, onApply, state, state.value.copy(eq = n))
                    }, valueRange = -12f..12f)
                }
            }
            // format uses the default locale, so the decimal separator may be a comma, and -3
            // shows as "-3.0".
            Text("Limiter ceiling: ${"%.1f".format(state.value.limCeilDb)} dBFS", style = MaterialTheme.typography.bodySmall)
            // The range ends at 0, so the ceiling can never be set above 0 dBFS.
            Slider(
                value = state.value.limCeilDb,
                onValueChange = { audioChainDirUpdate(ctx, key, onApply, state, state.value.copy(limCeilDb = it)) },
                valueRange = -12f..0f,
            )
        }
    }
}
