/*
 * Every two seconds, merges the native DMR SMS inbox into SmsStore on the IO dispatcher, then
 * increments the tick counter.
 */
package se.lornefen.darthvader

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun pollDmrSmsInbox(ctx: Context, tick: MutableState<Int>) {
  while (true) {
    withContext(Dispatchers.IO) { SmsStore.merge(ctx, NativeCore.dmrSmsInbox()) }
    tick.value = tick.value + 1
    delay(2000)
  }
}
