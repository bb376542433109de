/*
 * Saves and restores the theme as its enum name in the private "ui" preferences file shared with
 * UiMode.
 */
package se.lornefen.darthvader

import android.content.Context

object ThemePrefs {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("ui", Context.MODE_PRIVATE)

    /**
     * Any stored name that is not a ThemeMode constant makes valueOf throw, so load falls back to
     * System.
     */
    fun load(ctx: Context): ThemeMode =
        runCatching { ThemeMode.valueOf(prefs(ctx).getString("theme", ThemeMode.System.name)!!) }
            .getOrDefault(ThemeMode.System)

    fun save(ctx: Context, mode: ThemeMode) {
        prefs(ctx).edit().putString("theme", mode.name).apply()
    }
}
