/*
 * Exposes registration of all stored accounts as a suspend function of a CoroutineScope, using the
 * Context the object holds.
 */
package se.lornefen.darthvader

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/** Registers every saved SIP account. */
internal class PhoneScreenRegistration(private val ctx: Context) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            SipStore.registerAll(ctx)
        }
    }
