/*
 * Shows the M17 status string, held in a caller-owned state, as one padded line of body text; any
 * write to statusState recomposes it.
 */
package se.lornefen.darthvader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ---- M17 status line ----

internal class M17StatusText(
    private val statusState: MutableState<String>,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called inside a Column's content.
     */
    @Composable
    fun ColumnScope.Content() {
        Text(
            text = statusState.value,
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
