package se.lornefen.darthvader

import android.content.Context

/** Audio priority + the TX reply hold: which connection has audio priority, and how long (in seconds)
 *  the TX reply hold lasts. Persisted; [applyAll] pushes both to the native audio core.
 *  Default priority is "" (none). */
object AudioPrio {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("audio", Context.MODE_PRIVATE)

    fun current(ctx: Context): String = prefs(ctx).getString("prio_conn", "") ?: ""   // "" = none

    fun set(ctx: Context, connKey: String) {
        prefs(ctx).edit().putString("prio_conn", connKey).apply()
        // The key is saved before the native call, so it stays persisted even if that call fails,
        // and applyAll pushes it again.
        runCatching { NativeCore.audioSetPriorityConn(connKey) }
    }

    fun txHoldS(ctx: Context): Int = prefs(ctx).getInt("ptt_reply_hold_s", 12)  // seconds; default 12

    fun setTxHoldS(ctx: Context, s: Int) {
        prefs(ctx).edit().putInt("ptt_reply_hold_s", s).apply()
        // The core takes milliseconds: the default 12 s becomes 12000 ms. The value is stored and
        // passed on as given.
        runCatching { NativeCore.audioSetTxReplyHoldMs(s * 1000) }
    }

    fun applyAll(ctx: Context) = runCatching {
        NativeCore.audioSetPriorityConn(current(ctx))
        NativeCore.audioSetTxReplyHoldMs(txHoldS(ctx) * 1000)
    }
}
