/*
 * Sends a DMR text message after turning the To field into a numeric destination and checking
 * every input, returning early with a status message at the first failure. A callsign is looked up
 * off the main thread, and its ID is written back into To. The source ID comes from the identity
 * named by the connected server, and the slot from the server's duplex flag.
 */
package se.lornefen.darthvader

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendDmrSms(toText: String, text: String, peer: String, servers: List<Map<String, String>>, identities: List<Map<String, String>>, statusState: MutableState<String>, toState: MutableState<String>, pcState: MutableState<Boolean>, smsSlotState: MutableState<Int>, formatState: MutableState<String>, msgState: MutableState<String>) {
  // Numeric text is used as it is, so "91" goes to 91 without any lookup.
  var dst: Long? = toText.toLongOrNull()
  // Not numeric: treat the destination as a callsign and look up its DMR ID
  if (dst == null && toText.isNotEmpty()) {
    val id = withContext(Dispatchers.IO) { RadioId.dmrIdForCall(toText) }
    if (id == null) {
      statusState.value = "No DMR ID found for $toText"
      return
    }
    dst = id.toLong()
    toState.value = id.toString()
    // A callsign always resolves to a person, so the send switches to private call.
    pcState.value = true
  }
  // Empty To leaves dst null.
  val dstId = dst ?: run {
    statusState.value = "Enter a DMR ID, TG or callsign in To."
    return
  }
  if (dstId == 0L) {
    statusState.value = "Enter a DMR ID, TG or callsign in To."
    return
  }
  if (text.isEmpty()) {
    statusState.value = "Enter a message."
    return
  }
  if (peer.isBlank()) {
    statusState.value = "No DMR server online — connect one on the DMR screen."
    return
  }
  val pc = pcState.value
  val identityLabel = servers.firstOrNull { it["label"] == peer }?.get("identity")
  // If the server's identity label is missing or matches nothing, the first identity is used. With
  // no identities at all, the empty map gives source 0, which is rejected below.
  val identity = identities.firstOrNull { it["label"] == identityLabel } ?: identities.firstOrNull() ?: emptyMap()
  val src = identity["dmrId"]?.toLongOrNull() ?: 0L
  if (src == 0L) {
    statusState.value = "Set your DMR ID (identity) for this network."
    return
  }
  // Only duplex servers use the selected slot; otherwise slot 2
  val duplex = servers.firstOrNull { it["label"] == peer }?.get("duplex") == "true"
  // A non-duplex server sends on slot 2 even when slot 1 is selected.
  val slot = if (duplex) smsSlotState.value else 2
  withContext(Dispatchers.IO) {
    NativeCore.dmrSmsSend(peer, src, dstId, slot, pc, text, formatState.value)
  }
  statusState.value = "Sent to $dst via $peer (${if (pc) "PC" else "GC"})"
  msgState.value = ""
}
