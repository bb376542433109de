package se.lornefen.darthvader

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** "CAPS" label of the caps toggle, in the primary colour while caps is on. */
@Composable
fun CapsToggleIcon(capsPw: MutableState<Boolean>) {
    Text("CAPS", color = if (capsPw.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
}
