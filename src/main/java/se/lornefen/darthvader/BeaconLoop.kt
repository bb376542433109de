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

/** The APRS-IS beacon loop. Fires a position whenever the gateway is connected, beaconing is
 *  switched on, and a position is available (GPS fix, or a configured fixed fallback).
 *  Reading the settings fresh each pass means enabling or changing the interval/fallback
 *  takes effect without a restart. */
internal suspend fun aprsIsBeaconLoop(context: Context) {
    while (true) {
        val b = AprsIs.beaconCfg(context)
        val connected = AprsIs.stateText == "connected"
        if (b.on && connected) {
            val pos = if (b.useGps) Aprs.lastFix(context) else if (b.lat != 0.0 || b.lon != 0.0) Pair(b.lat, b.lon) else null
            if (pos != null) withContext(Dispatchers.IO) {
                AprsIs.sendPosition(context, pos.first, pos.second, tbl = b.symTable.first(), code = b.symCode.first(), comment = b.comment)
            }
            delay(b.intervalMin.coerceIn(1, 1440) * 60_000L)   // re-check the toggles at least once per interval
        } else {
            delay(60_000)
        }
    }
}
