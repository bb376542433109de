/*
 * Rebuilds the database summary on the IO dispatcher and publishes it to dbStatus, and only after
 * that clears the updating flag.
 */
package se.lornefen.darthvader

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun refreshDbStatus(
    ctx: Context,
    dbStatus: MutableState<String>,
    updating: MutableState<Boolean>,
) {
    dbStatus.value = withContext(Dispatchers.IO) { loadDbSummary(ctx) }
    updating.value = false
}
