package se.lornefen.darthvader

import android.content.SharedPreferences

/**
 * Single-favourite support: one preferred label, stored in SharedPreferences.
 * Toggling the current favourite clears it.
 */
object Fav {
    private const val KEY = "fav"

    /** Current favourite label ("" if none). */
    fun get(prefs: SharedPreferences): String = prefs.getString(KEY, "") ?: ""

    fun isFav(prefs: SharedPreferences, label: String): Boolean =
        label.isNotBlank() && get(prefs) == label

    /** Single-select toggle: toggling the current favourite clears it. */
    fun toggle(prefs: SharedPreferences, label: String) {
        // Blank labels are ignored, so a blank label never becomes the stored favourite.
        if (label.isBlank()) return
        // Clearing writes "" instead of removing the key; get() returns "" either way.
        prefs.edit().putString(KEY, if (get(prefs) == label) "" else label).apply()
    }
}
