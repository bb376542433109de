/*
 * Saves a UI zoom scale in the "ui" preferences and clamps it to 1.0–2.0 on both save and load, so
 * an out-of-range stored value never reaches callers.
 */
package se.lornefen.darthvader

import android.content.Context

object ZoomPrefs {
    private const val K_SCALE = "zoom"
    const val MIN = 1.0f
    const val MAX = 2.0f
    const val STEP = 0.10f

    private fun sp(ctx: Context) = ctx.getSharedPreferences("ui", Context.MODE_PRIVATE)

    fun load(ctx: Context): Float {
        val v = sp(ctx).getFloat(K_SCALE, 1.0f)
        return v.coerceIn(MIN, MAX)
    }

    fun save(ctx: Context, scale: Float) {
        val v = scale.coerceIn(MIN, MAX)
        sp(ctx).edit().putFloat(K_SCALE, v).apply()
    }
}
