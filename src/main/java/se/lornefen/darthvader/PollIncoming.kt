package se.lornefen.darthvader

import android.content.Context

internal fun pollIncoming(appCtx: Context) {
    // Merge the native DMR SMS inbox into the SMS store.
    SmsStore.merge(appCtx, NativeCore.dmrSmsInbox())

    // Note DMR/APRS senders as last-heard entries.
    val heard = ArrayList<Pair<String, LhEntry>>()
    // Incoming messages handed to Messages.deliver.
    val incoming = ArrayList<Triple<String, String, String>>() // key, title, body
    // DMR SMS.
    SmsStore.messages(appCtx).forEach { s ->
        heard += "DMR SMS:${s.src}" to LhEntry(s.src, "${s.dst}", "", "DMR SMS", "", s.ts)
        // The stored SMS list is re-read every poll; timestamp plus sender keeps each message's
        // key stable.
        incoming += Triple("sms:${s.ts}:${s.src}", "DMR SMS from ${s.src}", s.text)
    }
    // Incoming APRS messages with a sender; keyed by msgId, else by ts:from.
    val aprsIn = AprsIs.messages(appCtx)
        .filter { !it.outgoing && it.from.isNotBlank() }
    aprsIn.forEach { m ->
        heard += "APRS:${m.from}" to LhEntry(0, m.to, "", "APRS", "", m.ts, call = m.from)
        val key = "aprs:" + m.msgId.ifBlank { "${m.ts}:${m.from}" }
        incoming += Triple(key, "APRS from ${m.from}", m.body)
    }
    // EchoLink chat: parse the node's chat log (`CALL>text` lines) and feed
    // lines from other stations, keyed by a hash of the line.
    val myCall = (appCtx.getSharedPreferences("echolink", Context.MODE_PRIVATE)
        .getString("callsign", "") ?: "").uppercase().trim()
    // The whole chat log is re-read on every poll, so each line is re-emitted each time under the
    // same hash key.
    NativeCore.echoChatLog().lineSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() && '>' in it }
        .forEach { line ->
            val from = line.substringBefore('>').trim()
            // Own lines are skipped; the compare is case-insensitive against the uppercased
            // callsign.
            if (from.isNotBlank() && from.uppercase() != myCall) {
                // Splits at the first '>', so the body may itself contain '>'.
                val body = line.substringAfter('>').trim()
                // Identical lines share one key, so a repeated "ABC>hi" gives one entry.
                val key = "echochat:${line.hashCode()}"
                incoming += Triple(key, "EchoLink: $from", body)
            }
        }
    LastHeardStore.noteAll(appCtx, heard)
    Messages.deliver(appCtx, incoming)
}
