/*
 * Loads account settings on the IO dispatcher, clears the busy flag, then reports latitude,
 * longitude and beacon state, or a failure message when the load returned null.
 */
package se.lornefen.darthvader

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun showAccountSettings(
    ctx: Context,
    acctBusy: MutableState<Boolean>,
    acctStatus: MutableState<String>,
) {
    val s = withContext(Dispatchers.IO) { loadAccountSettings(ctx) }
    acctBusy.value = false
    acctStatus.value = if (s != null) "Account: ${s.latitude}, ${s.longitude} · beacon ${if (s.beacon) "on" else "off"}" else "Could not read settings"
}
