package se.lornefen.darthvader

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log

/**
 * Holds a high-performance Wi-Fi lock (`WIFI_MODE_FULL_HIGH_PERF`, no power-save)
 * between [start] and [stop]. Failures are swallowed (no-op if no Wi-Fi).
 */
object WifiGuard {
    private var lock: WifiManager.WifiLock? = null

    fun start(ctx: Context) {
        // A second start keeps the lock it already has.
        if (lock != null) return
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val l = runCatching {
            @Suppress("DEPRECATION")
            wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "dv:wifi")
                .apply { setReferenceCounted(false); acquire() }
        }.getOrNull()
        // Null when creation failed, so the next start tries again.
        lock = l
        Log.i("dvcore", "WifiGuard: high-perf Wi-Fi lock " +
            if (l?.isHeld == true) "HELD" else "not held (off Wi-Fi?)")
    }

    fun stop() {
        runCatching { if (lock?.isHeld == true) lock?.release() }
        // Cleared even if release throws, so a later start builds a fresh lock.
        lock = null
    }
}
