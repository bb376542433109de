package se.lornefen.darthvader

import android.content.Context
import kotlin.concurrent.thread

/**
 * Nodlös AllStar-länk: hämtar ASL-autentisering (ASL002 eller legacy) och
 * håller en IAX-koppling mot en nod, med återanslutning och backoff.
 */
class NodelessLink(
    private val ctx: Context,
    private val label: String,          // visnings-/kontrollnamn
    private val callsign: String,
    private val aslUser: String,
    private val aslPass: String,
) {
    @Volatile private var running = false
    private var worker: Thread? = null
    @Volatile private var node: String = ""
    @Volatile private var ip: String = ""
    @Volatile private var port: Int = 4569

    /**
     * Calling again while the worker lives only changes the target. A blank node returns at once,
     * and the loop then idles in 500 ms steps.
     */
    fun connect(n: String) {
        node = n.trim()
        if (node.isBlank()) return
        running = true
        val w = worker
        if (w != null && w.isAlive) {   // arbetaren lever redan
            NativeCore.iaxStop(label)   // → loopen ser noden ändrad → re-resolve + fräsch tunnel
            return
        }
        worker = thread(name = "nodeless-$label", isDaemon = true) { loop() }
    }

    fun stop() {
        running = false
        NativeCore.iaxStop(label)
    }

    private fun isUp(): Boolean {
        for (line in NativeCore.iaxConnectedList().lineSequence()) {
            val c = line.split('\t')
            // Column 0 is the label and column 2 is "1" for an accepted tunnel.
            if (c.size >= 3 && c[0] == label && c[2] == "1") return true   // accepterad tunnel?
        }
        return false
    }

    private fun loop() {
        val cid = AslAppAuth.clientId(ctx)
        var legacy = false                      // prova först ASL002-grenen, legacy som alternativ
        var flapped = false                     // förra varvet bytte till legacy efter snabbt tapp
        while (running) {
            val n = node
            if (n.isBlank()) { Thread.sleep(500); continue }
            AllStarDb.resolve(n)
            val hp = AllStarDb.ipFor(ctx, n)
            if (hp.isNotBlank()) {
                ip = hp.substringBefore(':')
                port = hp.substringAfter(':', "4569").toIntOrNull() ?: 4569
            } else ip = ""                      // no address for this node: wait, not the last node's
            if (ip.isBlank()) { Thread.sleep(2000); continue }

            val authHex = if (legacy) AslAppAuth.fetchLegacy(aslUser, aslPass)
                        else AslAppAuth.fetchAsl002(aslUser, aslPass, cid)
            if (authHex == null) {
                // Each failed fetch tries the other auth branch after 5 s.
                legacy = !legacy                 // växla gren till nästa varv
                Thread.sleep(5000); continue
            }

            NativeCore.iaxStartNodeless(label, ip, port, node, callsign, authHex)

            // Håll tills länken tappas eller noden byts.
            var connectedAt = 0L
            val startedAt = System.currentTimeMillis()
            while (running && node == n) {
                Thread.sleep(400)
                if (isUp()) {
                    if (connectedAt == 0L) connectedAt = System.currentTimeMillis()
                    continue
                }
                if (connectedAt == 0L) {
                    // A tunnel not yet accepted gets 4 s from start before it counts as failed.
                    if (System.currentTimeMillis() - startedAt < 4000) continue
                    Thread.sleep(3000); legacy = false    // nådde aldrig upp → backoff
                } else if (System.currentTimeMillis() - connectedAt < 3500 && !legacy && !flapped) {
                    legacy = true                         // upp men snabbt nere → prova legacy direkt
                } else {
                    Thread.sleep(4000); legacy = false    // tappad efter en stund → backoff
                }
                flapped = legacy
                break
            }

            if (node != n) {                   // mål-noden ändrad under lyssningsloopen → ny koppling
                NativeCore.iaxStop(label)
                legacy = false; flapped = false
                continue
            }
        }
        NativeCore.iaxStop(label)
    }
}
