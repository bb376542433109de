/*
 * Tests the file-backed stores for SMS, last heard, radio and repeater ids and audio chains across
 * simulated restarts, plus a repeater download that breaks off. restart empties a store object's
 * cache by reflection, so the next call reads its files again. A JVM-wide URL handler sends https
 * requests for chosen hosts to a local plain socket. Each test clears or writes data first, then
 * calls restart, and only then compares reads, so the values checked come from disk.
 */
package se.lornefen.darthvader

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.net.URLStreamHandler
import kotlin.concurrent.thread

/** A process restart as a store object sees it: its cache is gone, so ensureLoaded reads the files again. */
internal fun restart(store: Any) = synchronized(store) {
    // Sets any field named "loaded" to false and empties any field named "map", leaving other
    // fields alone. The lock on the store object keeps this from interleaving with code that locks
    // the same object.
    store.javaClass.declaredFields.forEach { f ->
        f.isAccessible = true
        if (f.name == "loaded") f.setBoolean(store, false)
        if (f.name == "map") (f.get(store) as MutableMap<*, *>).clear()
    }
}

/** Hosts whose https URLs go to a local plain-HTTP port instead; others keep the JDK's handler. */
private val localHttps = HashMap<String, Int>()
/**
 * Built before the factory is installed, so it holds the JDK's own https handler. URLs created
 * with it as context reuse that handler.
 */
private val jdkHttps = URL("https://localhost/")
/**
 * setURLStreamHandlerFactory may be set only once per JVM and throws on a second call. The outcome
 * is kept as a Result and checked with getOrThrow where routing is needed.
 */
private val routed = runCatching {
    URL.setURLStreamHandlerFactory { p -> if (p != "https") null else object : URLStreamHandler() {
        override fun openConnection(u: URL) = localHttps[u.host]?.let { URL("http", "127.0.0.1", it, u.file).openConnection() }
            ?: URL(jdkHttps, u.toString()).openConnection()
    } }
}

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before fun fresh() { restart(SmsStore); restart(LastHeardStore) }

    @Test fun smsRowsAreSplitDeduplicatedAndSurviveARestart() {
        // Rows split at newlines and at the first five tabs; the rest stays in the text, so
        // "hello\tthere" survives. The repeated id 100 keeps its first text, and "again" is
        // dropped.
        SmsStore.merge(ctx, "100\t2001\t3001\t1\tsms\thello\tthere\n101\t2002\t3001\t0\tsms\thi\n100\t2001\t3001\t1\tsms\tagain")
        restart(SmsStore)
        assertEquals(listOf(SmsMsg(101, 2002, 3001, false, "sms", "hi"), SmsMsg(100, 2001, 3001, true, "sms", "hello\tthere")),
            SmsStore.messages(ctx))
    }

    @Test fun lastHeardRowsAreSplitAndSurviveARestart() {
        // The fourth DMR field is an age in seconds and the fifth a duration, so the first row is
        // 5 s old with 7 s on air. The SvxLink row is expected to come out with a duration of 0.
        LastHeardStore.merge(ctx, "DMR", "BM", "2001\tTG91\t2\t5\t7\t1\t-80\n2002\tTG9\t1\t60\t3\t0\t-90")
        LastHeardStore.mergeCall(ctx, "SvxLink", "SVX", "SM0ABC\t240\t10")
        restart(LastHeardStore)
        val e = LastHeardStore.entries(ctx)
        // The expected order matches newest first: the 5 s row, then the SvxLink row, then the 60
        // s row.
        assertEquals(listOf("2001 7", "SM0ABC 0", "2002 3"), e.map { "${it.call.ifBlank { "${it.src}" }} ${it.durSec}" })
        // The first entry is about 5000 ms old, within 1000 ms, from the 5 in its row.
        assertEquals(5_000.0, (System.currentTimeMillis() - e[0].ts).toDouble(), 1_000.0)
    }

    @Test fun lastHeardNewerWinsAndRetentionPrunes() {
        val now = System.currentTimeMillis()
        LastHeardStore.note(ctx, "DMR:1", LhEntry(1, "", "", "DMR", "new", now))
        // Under the same key, a note older than the stored one does not replace it.
        LastHeardStore.note(ctx, "DMR:1", LhEntry(1, "", "", "DMR", "older", now - 1_000))
        // Id 1 again, 30 s old, under server "aged". It loses to the newer "new" entry under the
        // same key.
        LastHeardStore.merge(ctx, "DMR", "aged", "1\t9\t1\t30")
        LastHeardStore.note(ctx, "DMR:2", LhEntry(2, "", "", "DMR", "2h", now - 7_200_000))
        assertEquals(listOf("new", "2h"), LastHeardStore.entries(ctx).map { it.server })
        LastHeardStore.setRetentionHours(ctx, 0)   // below the range: 1 h
        assertEquals(1, LastHeardStore.retentionHours(ctx))
        // With retention at 1 h, the entry noted two hours ago is pruned from entries.
        assertEquals(listOf("new"), LastHeardStore.entries(ctx).map { it.server })
    }

    @Test fun radioIdAndRepeaterIdLoadTheirFiles() {
        // One valid row, one with a non-numeric id and one without a callsign. Only the first can
        // be found by callsign.
        File(ctx.filesDir, "user.csv").writeText("RADIO_ID,CALLSIGN,FIRST,LAST,CITY,STATE,COUNTRY\n" +
            "2401001,SM0ABC,Anna,,Stockholm,,Sweden\nbad,SM0BAD\n2401002,,No,Call\n")
        File(ctx.filesDir, "nxdn.csv").writeText("ID,CALLSIGN\n3001,SM0NX,,,,,Sweden\n")
        File(ctx.filesDir, "dmr_repeaters.json").writeText(
            """{"rptrs":[{"id":240101,"callsign":"sk0abc ","city":"Kista","country":"Sweden"},{"identity_id":240102,"callsign":"SK0B"},{"callsign":"SK0X"}]}""")
        restart(RadioId); restart(RepeaterId)
        RadioId.ensureLoaded(ctx); RepeaterId.ensureLoaded(ctx)
        assertEquals(RadioId.DmrId("SM0ABC", "Anna", "Stockholm", "", "Sweden"), RadioId.dmrInfo(2401001))
        // Callsign lookup ignores case, and the row with a bad id yields null.
        assertEquals(listOf(2401001, null), listOf(RadioId.dmrIdForCall("sm0abc"), RadioId.dmrIdForCall("SM0BAD")))
        assertEquals(listOf("SM0ABC" to 2401001), RadioId.searchByCallsign("sm0"))
        // The NXDN country comes from the seventh column.
        assertEquals(listOf("SM0NX", "Sweden"), listOf(RadioId.nxdnCall(3001), RadioId.nxdnCountry(3001)))
        assertEquals(listOf("SK0ABC", "SK0B"), listOf(RepeaterId.callsign("DMR", 240101), RepeaterId.callsign("DMR", 240102)))
        assertEquals(2, RepeaterId.size("DMR"))
    }

    @Test fun aDownloadThatBreaksOffKeepsTheCachedRepeaters() {
        File(ctx.filesDir, "dmr_repeaters.json").writeText("""{"rptrs":[{"id":240101,"callsign":"SK0ABC"}]}""")
        restart(RepeaterId)
        // radioid.net sends the head of a chunked body, then the connection drops.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { srv ->
            thread(isDaemon = true) { while (!srv.isClosed) runCatching { srv.accept().use { s ->
                s.getInputStream().bufferedReader().let { r -> while (!r.readLine().isNullOrEmpty()) {} }
                // The head promises a chunked body and a 0x100-byte chunk but sends only the start
                // of the JSON before closing, so the read fails partway.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n100\r\n{\"rptrs\":[".toByteArray())
            } } }
            // Fails here if the handler factory could not be installed, then routes radioid.net to
            // the local port.
            routed.getOrThrow(); localHttps["radioid.net"] = srv.localPort
            // Only the text before " (" is compared; what follows describes the failure.
            assertEquals("DMR: failed", RepeaterId.update(ctx).substringBefore(" ("))
            // Removes the route so later requests to that host use the JDK handler again.
            localHttps.clear()
        }
        // After a restart the file still yields the old callsign, so the broken download left the
        // cached repeaters in place.
        restart(RepeaterId); RepeaterId.ensureLoaded(ctx)
        assertEquals("SK0ABC", RepeaterId.callsign("DMR", 240101))
    }

    @Test fun chainResolvesTheMostSpecificKeyFirst() {
        fun gain(dir: String = "rx") = ChainStore.resolve(ctx, "DMR", "BM", dir).gainDb
        assertEquals(0f, gain())
        // Keys are saved in order, each with gain i + 1. Each save must change the resolved gain,
        // so every later key outranks all earlier ones for DMR, BM and rx.
        for ((i, key) in listOf("mode:DMR:rx", "svx:BM:rx", "peer:BM:rx", "default:rx",
                ChainStore.modeCtx("DMR") + ":rx", ChainStore.serverCtx("DMR", "BM") + ":rx").withIndex()) {
            ChainStore.save(ctx, key, ChainCfg(gainDb = i + 1f))
            assertEquals(i + 1f, gain())
        }
        // No key covers tx, so the gain stays at the default of 0.
        assertEquals(0f, gain("tx"))
    }
}
