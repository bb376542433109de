/*
 * Shows the DMR last-heard page; closing the page sets the shared showHeard flag to false.
 */
package se.lornefen.darthvader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class HeardPageContent(private val showHeard: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        DmrLastHeardPage(onClose = { showHeard.value = false })
    }
}
