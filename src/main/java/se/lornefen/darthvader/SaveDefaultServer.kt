/*
 * Saves the joined server and port as the "server" preference only when none is stored yet; a
 * missing key and a blank value both count as unset.
 */
package se.lornefen.darthvader

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

fun saveDefaultServer(
    dapPrefs: SharedPreferences,
    dapServer: MutableState<String>,
    dapPort: MutableState<String>,
) {
    if ((dapPrefs.getString("server", "") ?: "").isBlank()) {
        dapPrefs.edit().putString("server",
            joinHostPort(dapServer.value, dapPort.value)).apply()
    }
}
