/*
 * Shows a left-aligned row of two icon buttons, caps then show-password. Each button flips a
 * boolean state owned by the caller, and its icon is drawn from that same state.
 */
package se.lornefen.darthvader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

@Composable
fun PasswordToggleRow(capsPw: MutableState<Boolean>, showPw: MutableState<Boolean>) {
  Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    // Changing the shared state redraws both this icon and any caller UI that reads it.
    IconButton(onClick = { capsPw.value = !capsPw.value }) {
      CapsToggleIcon(capsPw)
    }
    IconButton(onClick = { showPw.value = !showPw.value }) {
      ShowToggleIcon(showPw)
    }
  }
}
