package se.lornefen.darthvader

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Maps the label of each account to its current SIP status; accounts without a label are skipped. */
internal class PhoneScreenAccounts(private val accountsState: MutableState<List<Map<String, String>>>) : suspend (CoroutineScope) -> Map<String, String> {
        override suspend fun invoke(scope: CoroutineScope): Map<String, String> {
            // Reads the list once; an empty list gives an empty map.
            val accounts = accountsState.value
            val statuses = ArrayList<Pair<String, String>>()
            for (account in accounts) {
                val label = account["label"]?.takeIf { it.isNotBlank() } ?: continue
                statuses.add(Pair(label, SipStore.status(label)))
            }
            // Accounts sharing a label collapse into one entry.
            return statuses.toMap()
        }
    }
