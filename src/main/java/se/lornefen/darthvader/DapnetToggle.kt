/*
 * Switches Dapnet on or off from a suspending call, doing the start or stop on the IO dispatcher.
 */
package se.lornefen.darthvader

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun toggleDapnet(
    enabled: Boolean,
    ctx: Context
) = withContext(Dispatchers.IO) {
    if (enabled) {
        Dapnet.start(ctx)
    } else {
        Dapnet.stop()
    }
}
