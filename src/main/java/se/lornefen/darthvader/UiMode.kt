/*
 * Keeps the "advanced" flag in the "ui" preferences shared with ThemePrefs, and it defaults to
 * false.
 */
package se.lornefen.darthvader

import android.content.Context

/** UI complexity preference persisted across launches. */
object UiMode {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("ui", Context.MODE_PRIVATE)
    fun advanced(ctx: Context): Boolean = prefs(ctx).getBoolean("advanced", false)
    fun setAdvanced(ctx: Context, on: Boolean) {
        // apply writes to disk in the background, but later in-process reads see the value at
        // once.
        prefs(ctx).edit().putBoolean("advanced", on).apply()
    }
}
