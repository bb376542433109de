package se.lornefen.darthvader

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun beaconLoop(appCtx: Context) {
  while (true) {
    val c = Aprs.load(appCtx)
    if (!c.enabled || c.peer.isBlank() || c.tg == 0L) {
      delay(60_000)
      continue
    }
    withContext(Dispatchers.IO) { Aprs.beacon(appCtx) }
    // Interval is in minutes, clamped to 1..1440: 0 waits one minute, 5000 waits one day.
    delay(c.intervalMin.coerceIn(1, 1440) * 60_000L)
  }
}
