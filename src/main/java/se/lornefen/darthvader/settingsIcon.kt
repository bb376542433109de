package se.lornefen.darthvader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** The gear icon of an entry's edit button. */
@Composable
fun settingsIcon() {
    Icon(Icons.Default.Settings, contentDescription = "Settings")
}
