/*
 * Repeatedly runs pollIncoming on the IO dispatcher, stopping when the calling coroutine is
 * cancelled.
 */
package se.lornefen.darthvader

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Polls incoming messages on IO every 3 s. */
internal suspend fun pollLoop(appCtx: Context) {
    while (true) {
        withContext(Dispatchers.IO) {
            pollIncoming(appCtx)
        }
        // The wait starts after each poll returns, so passes are spaced 3 s plus the poll's own
        // duration.
        delay(3_000)
    }
}
