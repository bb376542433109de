package se.lornefen.darthvader

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** "SHOW" / "HIDE" label of the password visibility toggle. */
@Composable
fun ShowToggleIcon(showPw: MutableState<Boolean>) {
    Text(if (showPw.value) "HIDE" else "SHOW", color = MaterialTheme.colorScheme.onSurface)
}
