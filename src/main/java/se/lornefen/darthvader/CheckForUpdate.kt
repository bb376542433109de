package se.lornefen.darthvader

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Quietly check for a newer release shortly after launch. */
internal suspend fun checkForUpdate(context: Context, update: MutableState<UpdateInfo?>) {
    delay(3_000)
    val info = withContext(Dispatchers.IO) { CheckIn.run(context) }
    if (info != null) update.value = info
}
