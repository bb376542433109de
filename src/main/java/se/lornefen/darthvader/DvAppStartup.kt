package se.lornefen.darthvader

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Startup: applies the saved runtime settings and autostarts saved links on IO.
 * Each subsystem is wrapped so one failure never breaks the rest of startup.
 */
internal suspend fun startupOnIo(appCtx: Context) {
    // Prefs reads and native calls block, so the whole startup sequence runs on the IO dispatcher.
    withContext(Dispatchers.IO) {
        applySettingsAndAutostart(appCtx)
    }
}
