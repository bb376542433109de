package se.lornefen.darthvader

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * Multi-link AllStar/IAX2 manager. Every AllStar connection family (plain IAX2,
 * httpreg, iaxreg, nodeless) is started under a named label on the native core.
 */
object AllStarLinks {
    // Spoke label -> HTTP registrar (httpreg mode); iaxreg lives in the native
    // core and is stopped by label.
    private val registrars = ConcurrentHashMap<String, AslHttpRegistrar>()
    private val nodeless = ConcurrentHashMap<String, NodelessLink>()
    // Label -> token of an iaxreg start still resolving its target; a stop drops it.
    private val iaxregStarts = ConcurrentHashMap<String, Any>()

    private fun callsignFor(ctx: Context, p: Map<String, String>): String =
        (p["callsign"] ?: "").trim().uppercase().ifEmpty { CheckIn.callsign(ctx) }

    /** Start a link under the label. p keys: label, mode (httpreg|iaxreg|nodeless,
     *  anything else is a plain IAX2 call), host, port, node, username, password,
     *  ownNode, secret, callsign, regHost, regPort, localPort, target, aslPass. */
    fun start(ctx: Context, p: Map<String, String>) {
        val label = p["label"] ?: ""
        if (label.isBlank()) return
        // A missing mode becomes "via", which falls through to the plain IAX2 branch.
        val mode = (p["mode"] ?: "via").lowercase()
        val cs = callsignFor(ctx, p)
        val hp = (p["host"] ?: "").trim()
        // "host.example:4570" gives host "host.example" and port 4570. Without a port in host, the
        // "port" key is used, else 0.
        val host = hp.split(":").firstOrNull() ?: ""
        val port = hp.split(":").getOrNull(1)?.toIntOrNull()
            ?: p["port"]?.toIntOrNull() ?: 0
        val node = (p["node"] ?: "").trim()
        val username = (p["username"] ?: "").trim()
        val password = p["password"] ?: ""
        val ownNode = (p["ownNode"] ?: "").trim()
        val secret = p["secret"] ?: ""
        val localPort = p["localPort"]?.toIntOrNull() ?: 0
        val regHost = (p["regHost"] ?: "register.allstarlink.org").trim()
        val regPort = p["regPort"]?.toIntOrNull() ?: 0
        val target = (p["target"] ?: "").trim()

        when (mode) {
            "nodeless" -> {
                // Nodeless link kept in its own registry by label.
                val link = NodelessLink(ctx.applicationContext, label, cs, cs,
                    p["aslPass"] ?: "")
                // Any link already under this label is stopped before it is replaced, so two links
                // never share a label.
                nodeless.remove(label)?.stop()
                nodeless[label] = link
                if (node.isNotBlank()) link.connect(node)
            }
            "httpreg" -> {
                NativeCore.iaxStart(label, 2, "", 0, "", "", "", cs, ownNode, secret,
                    regHost, regPort, localPort, target, "", 4569)
                // The old registrar under this label is stopped so only one keeps registering.
                registrars[label]?.stop()
                val r = AslHttpRegistrar(ownNode, secret, regHost, regPort, localPort,
                    onRegistered = { _, _ ->
                        if (target.isNotBlank()) kotlin.concurrent.thread(isDaemon = true) {
                            AllStarDb.resolve(target)
                            AllStarDb.ipFor(ctx, target).takeIf { it.isNotBlank() }?.let { ip ->
                                val h = ip.substringBefore(':')
                                // An address without a port uses 4569.
                                val po = ip.substringAfter(':', "4569").toIntOrNull() ?: 4569
                                NativeCore.iaxCallTarget(label, target, h, po)
                            }
                        }
                    },
                    onFailed = {})
                registrars[label] = r
                r.start()
            }
            "iaxreg" -> {
                // Target resolution can block on the network, so the native start waits on a
                // background thread. start returns before iaxStart runs; a stop meanwhile cancels it.
                val token = Any().also { iaxregStarts[label] = it }
                kotlin.concurrent.thread(isDaemon = true) {
                    val (regIp, regPt) = if (target.isNotBlank()) {
                        AllStarDb.resolve(target)
                        val s = AllStarDb.ipFor(ctx, target)
                        // An unresolved target gives an empty registration IP and port 4569.
                        s.substringBefore(':') to (s.substringAfter(':', "4569").toIntOrNull() ?: 4569)
                    } else "" to 4569
                    if (!iaxregStarts.remove(label, token)) return@thread
                    NativeCore.iaxStart(label, 1, "", 0, "", "", "", cs, ownNode, secret,
                        regHost, regPort, localPort, target, regIp, regPt)
                }
            }
            else -> {
                NativeCore.iaxStart(label, 0, host, port, username, password, node,
                    cs, "", "", "", 0, 0, "", "", 4569)
            }
        }
        // This runs for every mode, including iaxreg before its thread has started the link.
        ChainStore.push(ctx, "AllStar", label)
    }

    fun stop(label: String) {
        // The label may belong to any registry, or to an iaxreg start still resolving, so all are
        // stopped.
        registrars.remove(label)?.stop()
        nodeless.remove(label)?.stop()
        iaxregStarts.remove(label)
        NativeCore.iaxStop(label)
    }

    fun stopAll() {
        registrars.values.forEach { it.stop() }
        registrars.clear()
        nodeless.values.forEach { it.stop() }
        nodeless.clear()
        iaxregStarts.clear()
        NativeCore.iaxStopAll()
    }

    /** Nodeless connect/disconnect on the link registered under the label. */
    fun nodelessConnect(ctx: Context, label: String, callsign: String, aslPass: String,
                        node: String) {
        val cs = callsign.trim().uppercase()
        val link = nodeless[label] ?: NodelessLink(ctx.applicationContext, label, cs, cs, aslPass)
            .let { nodeless.putIfAbsent(label, it) ?: it }
        link.connect(node)
    }

    /**
     * The entry stays registered, so isNodeless stays true and a later nodelessConnect reuses this
     * link.
     */
    fun nodelessDisconnect(label: String) { nodeless[label]?.stop() }

    fun isNodeless(label: String) = nodeless.containsKey(label)
}
