/*
 * Runs both NXDN table loads on the IO dispatcher, suspending the caller until they finish.
 */
package se.lornefen.darthvader

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ---- NXDN id-resolution preload ----

internal suspend fun loadNxdnIdsOnIo(ctx: Context) {
    withContext(Dispatchers.IO) { loadNxdnIds(ctx) }
}
