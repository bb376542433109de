/*
 * Stand-in for the app's native engine (the JNI bridge to audio, vocoders and the DMR, YSF, NXDN,
 * M17, P25, IAX, SIP, SvxLink and EchoLink stacks), which is not rebuilt here. It keeps real state
 * and gives no canned answers: links started are listed until stopped, settings pushed are kept,
 * SMS sent are recorded. Inbound traffic (SMS, last heard, talkers, EchoLink chat) can only come
 * from outside: a test or the launcher fills the inbound fields, and the getters return only that.
 */
package se.lornefen.darthvader

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.CopyOnWriteArrayList

object NativeCore {
    /** One DMR SMS handed to [dmrSmsSend]. */
    data class Sms(val peer: String, val src: Long, val dst: Long, val slot: Int, val pc: Boolean,
                   val text: String, val format: String)

    // Links up, per mode: label -> start arguments (removed on stop).
    val dmr = ConcurrentSkipListMap<String, List<Any>>()
    val svx = ConcurrentSkipListMap<String, List<Any>>()
    val ysf = ConcurrentSkipListMap<String, List<Any>>()
    val nxdn = ConcurrentSkipListMap<String, List<Any>>()
    val m17 = ConcurrentSkipListMap<String, List<Any>>()
    val p25 = ConcurrentSkipListMap<String, List<Any>>()
    /** IAX links up: label -> target node. */
    val iax = ConcurrentSkipListMap<String, String>()
    /** Last start arguments per "mode:label" (kept after stop). */
    val lastStart = ConcurrentHashMap<String, List<Any>>()
    /** Settings pushed, by name (see each setter). */
    val settings = ConcurrentHashMap<String, Any>()
    val sentSms = CopyOnWriteArrayList<Sms>()
    val sipAccounts = ConcurrentSkipListMap<String, List<String>>()

    // Inbound, filled from outside.
    /** Rows ts\tsrc\tdst\tpc(0|1)\tkind\ttext. */
    val inboundSms = CopyOnWriteArrayList<String>()
    /** label -> rows src\tdst\tslot\tage_s\tdur_s\tloss_pct\trssi (newline-separated). */
    val dmrHeard = ConcurrentHashMap<String, String>()
    /** label -> rows call\tdst\tage_s (newline-separated). */
    val svxHeard = ConcurrentHashMap<String, String>()
    val ysfTalkers = ConcurrentHashMap<String, String>()
    val m17Talkers = ConcurrentHashMap<String, String>()
    val nxdnTalkers = ConcurrentHashMap<String, Int>()
    val p25Talkers = ConcurrentHashMap<String, Int>()
    /** IAX labels whose tunnel the far end accepted / that are keyed now. */
    val iaxAccepted: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()
    val iaxKeyed: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()
    /** EchoLink chat lines CALL>text. */
    val echoChat = CopyOnWriteArrayList<String>()
    /** SIP label -> registration state reported by a registrar. */
    val sipStatus = ConcurrentHashMap<String, String>()
    /** Microphone frames (this host has no microphone); [audioTakeMic] takes one a call. */
    val micFrames = ConcurrentLinkedQueue<ShortArray>()

    @Volatile var echoOnline = false
    @Volatile var echoPeer = ""
    @Volatile var echoRefreshes = 0
    @Volatile var netBumps = 0
    @Volatile var txOwner = 0
    @Volatile var playedSamples = 0L

    private fun <V> up(m: MutableMap<String, V>, mode: String, label: String, v: V, args: List<Any>) {
        m[label] = v; lastStart["$mode:$label"] = args
    }

    // Logging.
    fun logSetFile(path: String) { settings["logFile"] = path }
    fun logSetEnabled(on: Boolean) { settings["logEnabled"] = on }

    // Audio.
    fun audioSetSpkGain(gain: Float) { settings["spkGain"] = gain }
    fun audioSetMicGain(gain: Float) { settings["micGain"] = gain }
    fun audioFocusSetHoldSecs(secs: Int) { settings["focusHoldSecs"] = secs }
    fun audioSetRxLowpassHz(hz: Int) { settings["rxLowpassHz"] = hz }
    fun audioSetRxHighpassHz(hz: Int) { settings["rxHighpassHz"] = hz }
    fun audioSetRxJitterAuto(auto: Boolean) { settings["rxJitterAuto"] = auto }
    fun audioSetRxJitterMs(ms: Int) { settings["rxJitterMs"] = ms }
    fun audioSetPriorityConn(connKey: String) { settings["priorityConn"] = connKey }
    fun audioSetTxReplyHoldMs(ms: Int) { settings["txReplyHoldMs"] = ms }
    fun audioSetSuspended(on: Boolean) { settings["suspended"] = on }
    /** Kept under "chain:<key>:rx" or "chain:<key>:tx". */
    fun audioSetConnChain(key: String, rx: Boolean, enabled: Boolean, gainDb: Float, agc: Boolean,
                          agcTarget: Float, limCeilDb: Float, eqOn: Boolean, eq: FloatArray) {
        settings["chain:$key:${if (rx) "rx" else "tx"}"] =
            listOf(enabled, gainDb, agc, agcTarget, limCeilDb, eqOn, eq.toList())
    }
    fun oboeTestTone(hz: Int, ms: Int) { settings["testTone"] = listOf(hz, ms) }
    @Synchronized fun audioAcquireTx(owner: Int): Boolean =
        (txOwner == 0 || txOwner == owner).also { if (it) txOwner = owner }
    @Synchronized fun audioReleaseTx(owner: Int) { if (txOwner == owner) txOwner = 0 }
    /** The next queued mic frame, or nothing (0) when none is queued. */
    fun audioTakeMic(frame: ShortArray): Int {
        val f = micFrames.poll() ?: return 0
        val n = minOf(f.size, frame.size); f.copyInto(frame, 0, 0, n); return n
    }
    /** No speaker: the samples are counted and dropped. */
    @Synchronized fun audioPlayPcm(owner: Int, pcm: ShortArray) { playedSamples += pcm.size }
    @Synchronized fun netBump() { netBumps++ }

    // Vocoder firmware images, kept as (fw, ram).
    fun dmrSetVocoderFirmware(fw: ByteArray, ram: ByteArray) { settings["dmrFirmware"] = fw to ram }
    fun ysfSetVocoderFirmware(fw: ByteArray, ram: ByteArray) { settings["ysfFirmware"] = fw to ram }
    fun nxdnSetVocoderFirmware(fw: ByteArray, ram: ByteArray) { settings["nxdnFirmware"] = fw to ram }

    // DMR.
    fun dmrStart(server: String, host: String, port: Int, peerId: Long, password: String,
                 callsign: String, software: String, version: String, duplexMmdvm: Boolean,
                 colorCode: Int, ts1Tg: Long, ts2Tg: Long, rxJitterMs: Int) {
        val a = listOf(server, host, port, peerId, password, callsign, software, version,
            duplexMmdvm, colorCode, ts1Tg, ts2Tg, rxJitterMs)
        up(dmr, "dmr", server, a, a)
    }
    fun dmrStop(server: String) { dmr.remove(server) }
    fun dmrStopAll() { dmr.clear() }
    /** Lines label\tstatus\tlistening(0|1). */
    fun dmrConnectedList(): String = dmr.keys.joinToString("\n") { "$it\tconnected\t1" }
    fun dmrConnectedCount(): Int = dmr.size
    fun dmrLastHeard(label: String): String = dmrHeard[label].orEmpty()
    fun dmrSmsSend(peer: String, src: Long, dst: Long, slot: Int, pc: Boolean, text: String,
                   format: String) { sentSms.add(Sms(peer, src, dst, slot, pc, text, format)) }
    fun dmrSmsInbox(): String = inboundSms.joinToString("\n")

    // SvxLink (the form's keys; the status port is read by the app itself, not the engine).
    fun svxStart(label: String, host: String, port: Int, callsign: String, protocol: String,
                 authKey: String, certEmail: String, certDesc: String, talkgroup: Int,
                 monitorTgs: String, hangSecs: Int, nodeInfo: String, fullDuplex: Boolean,
                 txMode: String): Boolean {
        if (host.isBlank() || port <= 0) return false
        val a = listOf(label, host, port, callsign, protocol, authKey, certEmail, certDesc,
            talkgroup, monitorTgs, hangSecs, nodeInfo, fullDuplex, txMode)
        up(svx, "svx", label, a, a)
        return true
    }
    fun svxStop(label: String) { svx.remove(label) }
    fun svxStopAll() { svx.clear() }
    /** Lines label\tconnected\ttalkgroup. */
    fun svxConnectedList(): String = svx.entries.joinToString("\n") { "${it.key}\tconnected\t${it.value[8]}" }
    fun svxLastHeard(label: String): String = svxHeard[label].orEmpty()

    // AllStar / IAX2. mode: 0 plain call, 1 iaxreg, 2 httpreg.
    fun iaxStart(label: String, mode: Int, host: String, port: Int, username: String,
                 password: String, node: String, callsign: String, ownNode: String,
                 secret: String, regHost: String, regPort: Int, localPort: Int, target: String,
                 targetIp: String, targetPort: Int) {
        up(iax, "iax", label, if (mode == 0) node else target, listOf(label, mode, host, port,
            username, password, node, callsign, ownNode, secret, regHost, regPort, localPort,
            target, targetIp, targetPort))
    }
    fun iaxStartNodeless(label: String, ip: String, port: Int, node: String, callsign: String,
                         authHex: String) {
        up(iax, "iax", label, node, listOf(label, ip, port, node, callsign, authHex))
    }
    fun iaxCallTarget(label: String, node: String, host: String, port: Int) {
        iax[label] = node; lastStart["iaxcall:$label"] = listOf(label, node, host, port)
    }
    fun iaxStop(label: String) { iax.remove(label) }
    fun iaxStopAll() { iax.clear() }
    fun iaxTargetNode(label: String): String = iax[label].orEmpty()
    /** Lines label\tnode\taccepted(0|1)\tkeyed(0|1). */
    fun iaxConnectedList(): String = iax.entries.joinToString("\n") { (l, n) ->
        "$l\t$n\t${if (l in iaxAccepted) 1 else 0}\t${if (l in iaxKeyed) 1 else 0}"
    }

    // YSF.
    fun ysfStart(label: String, host: String, port: Int, callsign: String, options: String,
                 uplink: String, downlink: String, dest: String, dgidTx: Int, dgidRx: Int) {
        val a = listOf(label, host, port, callsign, options, uplink, downlink, dest, dgidTx, dgidRx)
        up(ysf, "ysf", label, a, a)
    }
    fun ysfStop(label: String) { ysf.remove(label) }
    fun ysfStopAll() { ysf.clear() }
    /** Lines label\thost:port. */
    fun ysfConnectedList(): String = ysf.entries.joinToString("\n") { "${it.key}\t${it.value[1]}:${it.value[2]}" }
    fun ysfTalker(label: String): String = ysfTalkers[label].orEmpty()

    // NXDN.
    fun nxdnStart(label: String, host: String, port: Int, callsign: String, tg: Int, rid: Int, ran: Int) {
        val a = listOf(label, host, port, callsign, tg, rid, ran)
        up(nxdn, "nxdn", label, a, a)
    }
    fun nxdnStop(label: String) { nxdn.remove(label) }
    fun nxdnStopAll() { nxdn.clear() }
    /** Lines label\ttalkgroup. */
    fun nxdnConnectedList(): String = nxdn.entries.joinToString("\n") { "${it.key}\t${it.value[4]}" }
    fun nxdnTalker(label: String): Int = nxdnTalkers[label] ?: 0

    // M17.
    fun m17Start(label: String, host: String, port: Int, callsign: String, module: String) {
        val a = listOf(label, host, port, callsign, module)
        up(m17, "m17", label, a, a)
    }
    fun m17Stop(label: String) { m17.remove(label) }
    fun m17StopAll() { m17.clear() }
    /** Lines label\tmodule. */
    fun m17ConnectedList(): String = m17.entries.joinToString("\n") { "${it.key}\t${it.value[4]}" }
    fun m17Talker(label: String): String = m17Talkers[label].orEmpty()

    // P25.
    fun p25Start(label: String, host: String, port: Int, callsign: String, talkgroup: Int, rid: Int) {
        val a = listOf(label, host, port, callsign, talkgroup, rid)
        up(p25, "p25", label, a, a)
    }
    fun p25Stop(label: String) { p25.remove(label) }
    fun p25StopAll() { p25.clear() }
    /** Lines label\ttalkgroup. */
    fun p25ConnectedList(): String = p25.entries.joinToString("\n") { "${it.key}\t${it.value[4]}" }
    fun p25Talker(label: String): Int = p25Talkers[label] ?: 0

    // EchoLink.
    fun echoSetAccount(callsign: String, password: String, description: String, servers: String) {
        settings["echoAccount"] = listOf(callsign, password, description, servers)
    }
    fun echoGoOnline() { echoOnline = true }
    fun echoOnlineState(): String = if (echoOnline) "online" else "offline"
    @Synchronized fun echoRefreshStations() { echoRefreshes++ }
    fun echoConnectNode(node: String) { if (echoOnline) echoPeer = node }
    /** 2 = in QSO, 0 = idle. */
    fun echoQsoState(): Int = if (echoPeer.isNotBlank()) 2 else 0
    fun echoQsoPeer(): String = echoPeer
    fun echoChatLog(): String = echoChat.joinToString("\n")

    // SIP.
    fun sipAddAccount(label: String, aor: String, registrar: String, user: String, pass: String,
                      transport: String) { sipAccounts[label] = listOf(aor, registrar, user, pass, transport) }
    fun sipRemoveAccount(label: String) { sipAccounts.remove(label); sipStatus.remove(label) }
    /** "" for an unknown label; "registering" until a registrar's answer is put in [sipStatus]. */
    fun sipAccountStatus(label: String): String =
        if (label in sipAccounts) sipStatus[label] ?: "registering" else ""
}
