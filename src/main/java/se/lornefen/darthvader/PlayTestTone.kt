package se.lornefen.darthvader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspends the caller until the native test tone call returns.
 */
suspend fun playTestTone() {
    // Play the native test tone off the main thread.
    withContext(Dispatchers.IO) { NativeCore.oboeTestTone(1000, 800) }
}
