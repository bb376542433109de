package se.lornefen.darthvader

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun DmrLastHeardPage(onClose: () -> Unit) {
    Column {
        TextButton(onClose) { Text("Close") }
        Text("Last heard")
    }
}
