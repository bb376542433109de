package se.lornefen.darthvader

import android.content.Context

// Loads both NXDN lookup tables.
internal suspend fun loadNxdnIds(ctx: Context) {
    // RepeaterId starts loading only after RadioId returns.
    RadioId.ensureLoaded(ctx)
    RepeaterId.ensureLoaded(ctx)
}
