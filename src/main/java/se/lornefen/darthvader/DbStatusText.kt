/*
 * Shows the database status string held in dbStatus as small body text with 12 dp padding; reading
 * the value during composition redraws the text whenever that state is reassigned.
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

@Composable
fun ColumnScope.DbStatusText(dbStatus: MutableState<String>) {
    Text(dbStatus.value, modifier = Modifier.padding(12.dp),
        style = MaterialTheme.typography.bodySmall)
}
