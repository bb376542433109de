package se.lornefen.darthvader

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Builds the display text and the spoken phrase for a heard talker / callsign.
 * Only builds strings; the caller speaks them. The mode is appended to the
 * spoken phrase.
 */
object Talker {

    /**
     * Numeric talker (DMR): resolve RadioID where possible. The display shows
     * "CALLSIGN (ID) FLAG" (or just "ID" when no callsign is known) plus the
     * operator name and location on a second line.
     * Spoken text uses phonetics + name + location + mode.
     */
    fun numeric(
        ctx: Context,
        mode: String,
        id: Int,
        dmrInfo: RadioId.DmrId? = null,
        call: String? = null,
        country: String? = null,
    ): TalkerView {
        // Prefer the RadioID values; fall back to the passed callsign/country.
        val c = dmrInfo?.call?.takeIf { it.isNotBlank() } ?: call
        val ctry = dmrInfo?.country?.takeIf { it.isNotBlank() } ?: country
        val location = dmrInfo?.let {
            listOf(it.city, it.state, it.country)
                .filter { v -> !v.isNullOrBlank() }
                .joinToString(", ")
        }.orEmpty()
        val flag = ctry?.let { Flags.of(it) }.orEmpty()
        val caller = buildString {
            if (c != null) append(c).append(" (").append(id).append(")") else append(id)
            if (flag.isNotBlank()) append(' ').append(flag)
            val name = dmrInfo?.name.orEmpty()

            // If no city/state/country resolved, fall back to the country.
            val place = location.ifBlank { ctry.orEmpty() }
            val identity = listOf(name, place)
                .filter { it.isNotBlank() }
                .joinToString(" — ")
            if (identity.isNotBlank()) append('\n').append(identity)
        }
        val speech = buildString {
            append(ctx.getString(R.string.receiving)).append(". ")
            if (c != null) {
                append(Phonetics.spell(c)).append(". ")
                dmrInfo?.name?.takeIf { it.isNotBlank() }?.let { append(it).append(". ") }
                if (location.isNotBlank()) append(location).append(". ")
                else if (ctry != null) append(ctry).append(". ")
            } else {
                append(ctx.getString(R.string.spoken_id, Phonetics.spell(id.toString()))).append(" ")
            }
            append(mode)
        }
        return TalkerView(caller, speech)
    }

    /** Already-text talker: show it, with callsign phonetics plus the extra
     *  suffix and mode in the spoken phrase. */
    fun callsign(ctx: Context, mode: String, call: String, extra: String = "", spell: Boolean = true): TalkerView {
        val c = call.trim().ifBlank { ctx.getString(R.string.keyed) }
        val caller = if (extra.isNotBlank()) c + " — " + extra else c
        val speech = buildString {
            append(ctx.getString(R.string.receiving)).append(". ")
            append(if (spell && call.trim().isNotBlank()) Phonetics.spell(call.trim()) else c).append(". ")
            if (extra.isNotBlank()) append(extra).append(". ")
            append(mode)
        }
        return TalkerView(caller, speech)
    }
}

/**
 * Spoken and visual text fall back separately, so either one can be blank on its own.
 */
@Composable
fun RxBanner(spoken: String, visual: String, modifier: Modifier = Modifier) {
    val receiving = stringResource(R.string.receiving)
    val rxLabel = "🔴 ${stringResource(R.string.rx)}"
    // Receive tile. An assertive live region announces the spoken text (or the
    // "receiving" fallback) while the card shows the visual text.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .semantics(mergeDescendants = true) {
                liveRegion = LiveRegionMode.Assertive
                contentDescription = if (spoken.isNotBlank()) spoken else receiving
            },
        colors = CardDefaults.cardColors(containerColor = Color(0xFF2E7D32)),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(rxLabel, color = Color.White, style = MaterialTheme.typography.labelLarge)
            // Whitespace-only counts as blank, the same rule the announcement uses.
            Text(
                if (visual.isBlank()) receiving else visual,
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
