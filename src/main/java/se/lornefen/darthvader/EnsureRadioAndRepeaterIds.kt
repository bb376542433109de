/*
 * Suspends while radio IDs, then repeater IDs, are loaded on the IO dispatcher.
 */
package se.lornefen.darthvader

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ensureRadioAndRepeaterIds(ctx: Context) {
  withContext(Dispatchers.IO) {
    RadioId.ensureLoaded(ctx)
    RepeaterId.ensureLoaded(ctx)
  }
}
