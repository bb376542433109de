/*
 * Holds the current zoom scale in Compose state, so reads recompose when it changes.
 */
package se.lornefen.darthvader

import androidx.compose.runtime.mutableStateOf

object ZoomState {
    private val scaleState = mutableStateOf(1.0f)
    var scale: Float
        get() = scaleState.value
        set(v) { scaleState.value = v }
}
