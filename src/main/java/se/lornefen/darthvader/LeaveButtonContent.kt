/*
 * Renders the discard button of the unsaved-changes dialog. Tapping it discards the guard's edits,
 * clears pendingLeave so the dialog closes, then runs the deferred leave action.
 */
package se.lornefen.darthvader

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class LeaveButtonContent(
    private val guard: DirtyGuard,
    private val leave: () -> Unit,
    private val pendingLeave: MutableState<(() -> Unit)?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = { guard.onDiscard(); pendingLeave.value = null; leave() },
            content = { Text(stringResource(R.string.action_discard)) })
    }
}
