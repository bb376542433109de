/*
 * Button label that shows an in-progress text while updating is true and the normal action text
 * otherwise.
 */
package se.lornefen.darthvader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.DbUpdateButtonLabel(updating: MutableState<Boolean>) {
    Text(if (updating.value) "Updating…" else "Update DBs + server lists")
}
