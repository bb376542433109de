package se.lornefen.darthvader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Unsaved edits of the editor that is open: its save and discard, and the leave question. */
internal class DirtyGuard {
    var dirty by mutableStateOf(false)
    var onSave: () -> Unit = {}
    var onDiscard: () -> Unit = { dirty = false }
    /** Set by DvApp: shows the leave dialog, which runs the action after Save or Discard. */
    var askLeave: (() -> Unit) -> Unit = { it() }

    fun leave(action: () -> Unit) = if (dirty) askLeave(action) else action()
}
