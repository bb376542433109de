/*
 * Compose state, so readers of mode recompose when it changes; it starts at System, not the saved
 * value.
 */
package se.lornefen.darthvader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Process-wide live theme choice. */
object ThemeState {
    var mode by mutableStateOf(ThemeMode.System)
}
