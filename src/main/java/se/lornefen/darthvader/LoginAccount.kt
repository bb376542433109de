/*
 * Runs the login on the IO dispatcher, then clears the password field and busy flag and writes a
 * success or failure message to the status state.
 */
package se.lornefen.darthvader

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loginAccount(
    ctx: Context,
    acctCall: MutableState<String>,
    acctPass: MutableState<String>,
    acctBusy: MutableState<Boolean>,
    acctStatus: MutableState<String>,
) {
    val ok = withContext(Dispatchers.IO) { tryLogin(ctx, acctCall, acctPass) }
    // This runs after the IO block returns, so tryLogin has already read the password before it is
    // wiped.
    acctPass.value = ""
    acctBusy.value = false
    acctStatus.value = if (ok) "Logged in as ${Account.callsign(ctx)}" else "Login failed (check URL / callsign / password)"
}
