/*
 * Tests the D-STAR client against a local reflector for the DExtra, DCS and DPlus protocols,
 * through the app's screens and through the DStar object. setUp stops any earlier link, leaves
 * only a saved callsign in the "dstar" preferences, and resets NativeCore's mic queue, played
 * sample count and txOwner, so each test starts idle with no queued audio. entry() builds a peer
 * map for a reflector with module B and reflector name DCS001. link() starts DStar with that map
 * and waits for "linked". The reflector keeps every datagram it receives, and got() filters those
 * by length and an optional byte test, so the tests tell link, poll, header, voice and unlink
 * packets apart.
 */
package se.lornefen.darthvader

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import se.lornefen.darthvader.servers.DStarReflector

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class DStarTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The running activity, so it is valid only while the rule's activity exists.
     */
    private val ctx: Context get() = rule.activity
    /**
     * The same "dstar" preferences the app reads and writes, so the tests can seed and check saved
     * entries.
     */
    private val prefs get() = ctx.getSharedPreferences("dstar", Context.MODE_PRIVATE)

    @Before fun setUp() {
        DStar.stop()
        prefs.edit().clear().putString("callsign", "sm0abc").commit()
        NativeCore.micFrames.clear()
        NativeCore.playedSamples = 0
        NativeCore.txOwner = 0
    }

    @After fun tearDown() = DStar.stop()

    /**
     * The protocol comes from the reflector, so one builder serves all three protocols;
     * autoconnect is off.
     */
    private fun entry(r: DStarReflector) = mapOf("label" to "Ref", "protocol" to r.proto,
        "host" to "127.0.0.1:${r.port}", "reflMod" to "B", "reflName" to "DCS001", "autoconnect" to "false")

    /**
     * Polls every 10 ms and fails with "timed out" after five seconds.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) { assertTrue("timed out", System.currentTimeMillis() < end); Thread.sleep(10) }
    }

    /**
     * Matches by exact length: the tests below take 56 and 27 bytes as the DExtra header and voice
     * frames and 100 bytes as a DCS frame.
     */
    private fun DStarReflector.got(size: Int, test: (ByteArray) -> Boolean = { true }) =
        received.filter { it.size == size && test(it) }

    /**
     * Starts the link to this reflector and returns only once DStar reports linked.
     */
    private fun DStarReflector.link() { DStar.start(ctx, entry(this)); until { DStar.stateText == "linked" } }

    /**
     * With yes = false it waits until no node shows the text, which is how a cleared talker is
     * checked.
     */
    private fun shows(t: String, yes: Boolean = true) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() == yes }

    private fun text(b: ByteArray, from: Int, n: Int) = String(b, from, n, Charsets.US_ASCII)

    @Test fun settingsSavesAnEntryWithItsProtocolPortAndTheCallsign() {
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Add D-STAR entry").performScrollTo().performClick()
        rule.onNodeWithText("Label").performTextInput("Home")
        rule.onNodeWithText("Reflector host").performTextInput("dcs.example.org")
        rule.onNodeWithText("Protocol: DExtra").performClick()
        rule.onNodeWithText("30051").performClick()
        rule.onNodeWithText("DCS reflector callsign").performTextInput("dcs001")
        rule.onNodeWithText("Save").performClick()
        // single fails unless exactly one peer was saved.
        val e = loadList(prefs, "peers").single()
        // After the protocol and port clicks the entry is saved as DCS, with port 30051 added to
        // the host and the reflector name upper-cased.
        assertEquals(listOf("Home", "DCS", "dcs.example.org:30051", "DCS001"),
            listOf(e["label"], e["protocol"], e["host"], e["reflName"]))
        // The callsign field saves on each change, upper-cased, with no Save click.
        rule.onNodeWithText("D-STAR callsign (blank: account callsign)").performScrollTo().performTextReplacement("sm1xyz")
        assertEquals("SM1XYZ", prefs.getString("callsign", ""))
    }

    @Test fun operatePageLinksShowsTheTalkerKeysUpAndUnlinks() = DStarReflector("DExtra").use { r ->
        savePeer(prefs, "", entry(r))
        rule.onNodeWithText("D-STAR").performClick()
        rule.onNodeWithText("Connect").performClick()
        shows("D-STAR: linked")
        // No AMBE stick exists under Robolectric, and the page says so.
        rule.onNodeWithText("AMBE: no AMBE stick found").assertExists()
        r.talk("SM5XYZ")
        shows("SM5XYZ")
        r.end()
        shows("SM5XYZ", false)
        // Holding the button down starts sending; its label then changes, so the release below
        // finds it as "Talking…".
        rule.onNodeWithText("Push to talk").performTouchInput { down(center) }
        // A 56-byte packet, the header, shows that keying up reached the reflector.
        until { r.got(56).isNotEmpty() }
        rule.onNodeWithText("Talking…").performTouchInput { up() }
        // The release is seen once a 27-byte frame with bit 0x40 set in byte 14 arrives.
        until { r.got(27) { it[14].toInt() and 0x40 != 0 }.isNotEmpty() }
        rule.onNodeWithText("Disconnect").performClick()
        // An 11-byte packet with a space at byte 9, where the link packet has the module letter,
        // shows the unlink.
        until { r.got(11) { it[9] == ' '.code.toByte() }.isNotEmpty() }
        shows("D-STAR: idle")
    }

    /**
     * Each reflector is closed by use before the next protocol runs.
     */
    @Test fun eachProtocolLinksReceivesAStreamAndUnlinksOnStop() {
        for (proto in listOf("DExtra", "DCS", "DPlus")) DStarReflector(proto).use { r ->
            r.link()
            if (proto == "DCS") until { r.got(17).isNotEmpty() }       // the poll is answered
            r.talk("SM5XYZ")
            // Both keyed and the talker's callsign must be set by the received stream.
            until { DStar.keyed && DStar.rxCall == "SM5XYZ" }
            r.end()
            // At stream end the client unkeys and clears the callsign.
            until { !DStar.keyed && DStar.rxCall == "" }
            DStar.stop()
            // Each protocol's unlink: DPlus sends 5 bytes with byte 4 zero, DCS 19 bytes and
            // DExtra 11 bytes, both with a space at byte 9.
            until { r.received.any { if (proto == "DPlus") it.size == 5 && it[4] == 0.toByte()
                else it.size == (if (proto == "DCS") 19 else 11) && it[9] == 0x20.toByte() } }
        }
        // No AMBE stick: nothing was decoded or played.
        assertEquals("no AMBE stick found", Ambe3000.status)
        assertEquals(0L, NativeCore.playedSamples)
    }

    /** Switching reflector: a start right after stop, while the old worker is still ending, links. */
    @Test fun aStartRightAfterStopLinksAgain() = DStarReflector("DExtra").use { r ->
        r.link()
        // No wait between stop and start, so the new start runs while the old worker may still be
        // ending.
        DStar.stop(); DStar.start(ctx, entry(r))
        until { DStar.stateText == "linked" }
    }

    /** DExtra PTT: header (callsigns padded to 8, PFCS low byte first), voice, end frames. */
    @Test fun pttSendsHeaderVoiceAndEndFrames() = DStarReflector("DExtra").use { r ->
        r.link()
        // The first packet is the link request: the callsign padded to 8 characters, module B
        // twice, then a NUL.
        assertEquals("SM0ABC BBB\u0000", text(r.received[0], 0, 11))
        // Three mic frames of 160 samples, each sample 1000.
        repeat(3) { NativeCore.micFrames.add(ShortArray(160) { 1000 }) }
        DStar.setTalking(ctx, true)
        // Three voice frames are sent while talking; after the release, three more bring the count
        // to six.
        until { r.got(27).size == 3 }
        DStar.setTalking(ctx, false)
        until { r.got(27).size == 6 }
        val h = r.got(56)
        assertEquals(3, h.size)
        // Header bytes 18–53: the gateway-suffixed callsign, the module-suffixed callsign, CQCQCQ,
        // the own callsign, each 8 characters, then four spaces.
        assertEquals("SM0ABC GSM0ABC BCQCQCQ  SM0ABC      ", text(h[0], 18, 36))
        // CRC-16/X.25 of the 39 header bytes (its check value for "123456789" is 0x906E).
        assertEquals(listOf(0x95, 0x70), listOf(h[0][54].toInt() and 0xFF, h[0][55].toInt() and 0xFF))
        val v = r.got(27)
        // Byte 14 counts 0, 1, 2 on the voice frames; the three sent after release carry 0x43,
        // which is 0x40 | 3.
        assertEquals(listOf(0, 1, 2, 0x43, 0x43, 0x43), v.map { it[14].toInt() })
        // No stick: encode fails and zero AMBE goes out.
        assertTrue(v.take(3).all { f -> (15..23).all { f[it] == 0.toByte() } })
    }

    @Test fun dcsFramesCarryTheHeaderIdSequenceAndCounter() = DStarReflector("DCS").use { r ->
        r.link()
        // Two silent mic frames.
        repeat(2) { NativeCore.micFrames.add(ShortArray(160)) }
        DStar.setTalking(ctx, true)
        until { r.got(100).size == 2 }
        DStar.setTalking(ctx, false)
        until { r.got(100).size == 5 }
        val f = r.got(100)
        for ((i, b) in f.withIndex()) {
            // Every frame starts with "0001" and carries the same callsign block as the DExtra
            // header, at byte 7.
            assertEquals("0001", text(b, 0, 4))
            assertEquals("SM0ABC GSM0ABC BCQCQCQ  SM0ABC      ", text(b, 7, 36))
            // Bytes 43–44 match the first frame's in every frame of the stream.
            assertEquals(f[0][43] to f[0][44], b[43] to b[44])
            // Byte 45 is 0 and 1 on the voice frames, then 2 | 0x40 = 0x42 on each of the three
            // frames after release.
            assertEquals(if (i < 2) i else 2 or 0x40, b[45].toInt())
            // Bytes 55–57 hold one fixed triple on the two voice frames and 0x55 on the later
            // three.
            assertEquals(if (i < 2) listOf(0x16, 0x29, 0xF5) else listOf(0x55, 0x55, 0x55),
                (55..57).map { b[it].toInt() and 0xFF })
            // Byte 58 follows the frame index capped at 2; bytes 59–63 are the same in every
            // frame.
            assertEquals(listOf(minOf(i, 2), 0, 0, 1, 0, 0x21), (58..63).map { b[it].toInt() })
        }
    }

    @Test fun dplusIgnoresStreamsForOtherModules() = DStarReflector("DPlus").use { r ->
        r.link()
        r.talk("SM5XYZ", module = 'A')
        // A fixed pause, so this only shows the stream for module A did not key the client within
        // 300 ms.
        Thread.sleep(300)
        assertFalse(DStar.keyed)
        r.talk("SM5XYZ", module = 'B')
        until { DStar.keyed && DStar.rxCall == "SM5XYZ" }
    }
}
