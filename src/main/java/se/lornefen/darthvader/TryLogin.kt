/*
 * Trims surrounding whitespace from the callsign but passes the password unchanged to
 * loginAndProvision, returning its result.
 */
package se.lornefen.darthvader

import android.content.Context

import androidx.compose.runtime.MutableState

fun tryLogin(
    ctx: Context,
    acctCall: MutableState<String>,
    acctPass: MutableState<String>,
):Boolean {
    return Account.loginAndProvision(ctx, acctCall.value.trim(), acctPass.value)
}
