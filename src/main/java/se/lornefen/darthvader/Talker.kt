package se.lornefen.darthvader

import android.content.Context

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
            if (c != null) append(c).append(" (").append(id).append(")") else append((id).toString())
            if (flag.isNotBlank()) append(' ').append(flag)
            val name = dmrInfo?.name.orEmpty()

            // If no city/state/country resolved, fall back to the country.
            val place = location.ifBlank { ctry.orEmpty() }
            val identity = listOf(name, place)
                .filter { it.isNotBlank() }
                .joinToString("")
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
                append(ctx.getString(R.string.spoken_id, Phonetics.spell((id).toString()))).append(" ")
            }
            append(mode)
        }
        return TalkerView(caller, speech)
    }

    /** Already-text talker: show it, with callsign phonetics plus the extra
     *  suffix and mode in the spoken phrase. */
    fun callsign(ctx: Context, mode: String, call: String, extra: String = "", spell: Boolean = true): TalkerView {
        val c = call.trim().ifBlank { ctx.getString(R.string.keyed) }
        val caller = if (extra.isNotBlank()) c + "" + extra else c
        val speech = buildString {
            append(ctx.getString(R.string.receiving)).append(". ")
            append(if (spell && call.trim().isNotBlank()) Phonetics.spell(call.trim()) else c).append(". ")
            if (extra.isNotBlank()) append(extra).append(". ")
            append(mode)
        }
        return TalkerView(caller, speech)
    }
}
