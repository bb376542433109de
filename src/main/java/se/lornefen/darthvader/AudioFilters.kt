package se.lornefen.darthvader

import android.content.Context

/** DMR RX audio band-pass: toggle the 150 Hz…4.5 kHz filter on received digital audio.
 *  On by default; [apply] pushes the state + the saved corner frequencies to the native audio core. */
object AudioFilters {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("dmr", Context.MODE_PRIVATE)

    fun on(ctx: Context): Boolean = prefs(ctx).getBoolean("rx_filters_on", true)

    fun setOn(ctx: Context, v: Boolean) { prefs(ctx).edit().putBoolean("rx_filters_on", v).apply(); apply(ctx) }

    /**
     * Native failures are swallowed, so the saved preference can differ from what the core is
     * using.
     */
    fun apply(ctx: Context) = runCatching {
        val p = prefs(ctx)
        if (on(ctx)) {
            NativeCore.audioSetRxLowpassHz(p.getInt("rx_lowpass_hz", 4500))
            NativeCore.audioSetRxHighpassHz(p.getInt("rx_highpass_hz", 150))
        } else { // off = bypass (wide LPF + no HPF)
            // Bypass uses fixed values and leaves the saved corner frequencies in place for when
            // filtering is turned back on.
            NativeCore.audioSetRxLowpassHz(8000)
            NativeCore.audioSetRxHighpassHz(0)
        }
    }
}
