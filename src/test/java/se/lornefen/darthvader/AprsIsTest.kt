/*
 * Drives the APRS-IS client object end to end against a local server, both through the Compose
 * screens and through its direct API. setUp stops any earlier session, waits until the thread
 * named "aprs-is" is gone, opens a new server and saves a fixed beacon position. tearDown stops
 * the session and closes that server. connect() saves one server on the local port and one
 * callsign, starts the client, and waits for the server to count one client and for the state to
 * read connected. The tests then inject lines from the server side and poll the client's
 * snapshots, stored messages and statuses, with every wait bounded at five seconds.
 */
package se.lornefen.darthvader

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import se.lornefen.darthvader.servers.AprsIsServer

/**
 * The APRS-IS jobs against the APRS-IS server stand-in. Height-only qualifier: on a screen wider
 * than 320dp a text field in a dialog never gets idle under Robolectric (robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class AprsIsTest {
    /**
     * Launches MainActivity so the UI tests can click through Settings and the APRS-IS page; the
     * API-only tests run with it up too.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a stored value, so each use reads the application of the test now
     * running.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var srv: AprsIsServer

    /**
     * Checks cond before sleeping, so a condition already true returns at once; otherwise it polls
     * every 20 ms and fails with "timed out: what" after five seconds.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!cond()) { assertTrue("timed out: $what", System.currentTimeMillis() < end); Thread.sleep(20) }
    }

    private fun waitText(t: String) = waitFor(t) {
        // Each poll moves the Compose test clock 500 ms so work driven by that clock can go on,
        // then matches t as a substring of any node.
        rule.mainClock.advanceTimeBy(500)
        rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Before fun setUp() {
        // AprsIs is an object: let the previous test's session end before this one starts.
        AprsIs.stop()
        // Waiting on the thread's name only works while the worker keeps the name "aprs-is".
        waitFor("worker gone") { Thread.getAllStackTraces().keys.none { it.name == "aprs-is" } }
        srv = AprsIsServer()
        // The login filter r/59.3293/18.0686/70 and the distances in the nearby-stations test are
        // both measured from this beacon, with GPS off.
        AprsIs.saveBeacon(ctx, AprsIs.Beacon(useGps = false, lat = 59.3293, lon = 18.0686))
    }

    @After fun tearDown() { AprsIs.stop(); srv.close() }

    private fun connect() {
        // One server given as host:port on the server's free port, with an empty filter.
        AprsIs.saveServers(ctx, listOf(mapOf("label" to "Local", "host" to "127.0.0.1:${srv.port}", "filter" to "")))
        AprsIs.saveCallsigns(ctx, listOf("N0CALL"))
        AprsIs.start(ctx)
        // Both checks are needed: the server has accepted exactly one client and the client
        // reports connected before any line is injected.
        waitFor("login") { srv.clientCount() == 1 && AprsIs.stateText == "connected" }
    }

    /**
     * first throws if no outgoing message has that id, and that fails the test at once instead of
     * waiting in waitFor.
     */
    private fun status(id: String) = AprsIs.messages(ctx).first { it.outgoing && it.msgId == id }.status

    @Test fun settingsServerFromListAndStartLogInWithPasscodeAndFilter() {
        // One entry, the address, then a semicolon and a label, which the "Pick from list" dialog
        // offers below.
        File(ctx.filesDir, "APRS_Hosts.txt").writeText("127.0.0.1:${srv.port};Stand-in\n")
        AprsIs.setTopicOn(ctx, "#POTA", true)
        // The enabled #POTA topic with scope g/POTA is what puts g/POTA into the login filter
        // after the range part.
        AprsIs.setTopicScopeFilter(ctx, "g/POTA")
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Add APRS-IS server").performScrollTo().performClick()
        rule.onNodeWithText("Pick from list").performClick()
        rule.onNodeWithText("127.0.0.1:${srv.port}", substring = true).performClick()
        rule.onNodeWithText("Save").performClick()
        // Typed in lower case; the login below carries it as N0CALL.
        rule.onNodeWithText("New callsign").performScrollTo().performTextInput("n0call")
        rule.onNodeWithText("Add callsign").performClick()
        // Back out of Settings through the dispatcher to reach the page with the APRS-IS entry.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("APRS-IS").performClick()
        rule.onNodeWithText("Start").performClick()
        // The login line must hold the callsign, passcode, client name and version, then the
        // filter: the beacon's 70 km range, the topic's g/POTA and m/50.
        assertEquals("user N0CALL pass 13023 vers darthvader ${CheckIn.version()} filter r/59.3293/18.0686/70 g/POTA m/50",
            srv.logins.poll(5, SECONDS))
        waitText("State: connected")
    }

    @Test fun operateSendFormFollowsThePeersAck() {
        connect()
        rule.onNodeWithText("APRS-IS").performClick()
        rule.onNodeWithText("To").performTextInput("sm0abc")
        rule.onNodeWithText("Message").performTextInput("hello")
        rule.onNodeWithText("Send").performScrollTo().performClick()
        // awaitReceived returns the first matching line the server got; !! fails the test if none
        // came.
        val line = srv.awaitReceived { it.contains(":hello{") }!!
        // The addressee is upper-cased and padded to nine characters, and the message id follows
        // '{'.
        assertTrue(line, line.startsWith("N0CALL>APRS,TCPIP*::SM0ABC   :hello{"))
        waitText("→ SM0ABC  sent")
        // The ack echoes the id cut from the sent line after '{', which moves the row from sent to
        // acked.
        srv.inject("SM0ABC>APRS,TCPIP*::N0CALL   :ack" + line.substringAfter('{'))
        waitText("→ SM0ABC  acked")
    }

    @Test fun positionsBecomeStationsAndNearbyOnesNearestFirst() {
        connect()
        // 59°25.00'N 18°05.00'E lies 0.0874° north and 0.0147° east of the beacon, about 9.7 + 0.8
        // km, or 9.75 km in all, inside 9.6 ± 0.5.
        srv.inject("SM0XYZ-7>APRS,TCPIP*:=5925.00N/01805.00E>ten km")
        // About 0.45 km south of the beacon, so it sorts first.
        srv.inject("SM0QQQ>APRS,TCPIP*:=5920.00N/01804.00E-one km")
        srv.inject("VK2ABC>APRS,TCPIP*:=3351.00S/15112.00E>far")
        // inject returns before the client has read the lines, so the test waits until all three
        // calls are in the snapshot.
        waitFor("stations") { AprsIs.stationsSnapshot().map { it.call }.containsAll(listOf("SM0XYZ-7", "SM0QQQ", "VK2ABC")) }
        val near = AprsIs.nearbyStations(ctx)
        // Only the two Swedish stations count as nearby, nearest first; VK2ABC is in the stations
        // but left out here.
        assertEquals(listOf("SM0QQQ", "SM0XYZ-7"), near.map { it.call })
        assertEquals(9.6, near[1].distKm, 0.5)
    }

    @Test fun messageToUsIsAckedEachTimeAndStoredOnce() {
        connect()
        // The same message with id 7 arrives twice.
        repeat(2) { srv.inject("SM0XYZ>APRS,TCPIP*::N0CALL   :hi there{7") }
        // Each copy gets its own ack7, sent from our callsign to the sender with the addressee
        // padded to nine characters.
        repeat(2) { assertEquals("N0CALL>APRS,TCPIP*::SM0XYZ   :ack7", srv.awaitReceived { it.contains(":ack") }) }
        // Despite the two copies, the body is stored once and counted once as unread.
        assertEquals(listOf("hi there"), AprsIs.messages(ctx).map { it.body })
        assertEquals(1, AprsIs.unreadCount(ctx))
    }

    @Test fun unackedMessageIsRetriedThenTimesOutAndARejIsShown() {
        connect()
        // The returned id is the one the client puts after '{' in the line it sends.
        val id = AprsIs.sendTrackedMessage(ctx, "SM0XYZ", "anyone?")
        val line = "N0CALL>APRS,TCPIP*::SM0XYZ   :anyone?{$id"
        assertEquals(line, srv.awaitReceived { it.contains("anyone?") })
        // Each pass ages the pending entry past the 20 s resend delay.
        val pending = AprsIs::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(AprsIs) as Map<*, *>
        val entry = pending[id]!!
        val sent = entry.javaClass.getDeclaredField("sentMs").apply { isAccessible = true }
        repeat(3) {
            // A sentMs of 0 makes the entry look sent long ago, so the client resends it and marks
            // it retry; the loop runs this three times.
            sent.setLong(entry, 0L)
            assertEquals(line, srv.awaitReceived { it.contains("anyone?") })
            waitFor("retry") { status(id) == "retry" }
        }
        // A fourth ageing after three retries ends in timeout, not another resend.
        sent.setLong(entry, 0L)
        waitFor("timeout") { status(id) == "timeout" }
        val id2 = AprsIs.sendTrackedMessage(ctx, "SM0XYZ", "again")
        // A rej carrying the new id marks that message rejected.
        srv.inject("SM0XYZ>APRS,TCPIP*::N0CALL   :rej$id2")
        waitFor("rejected") { status(id2) == "rejected" }
    }

    @Test fun enabledTopicsCaptureMatchingTraffic() {
        // #POTA matches "#pota" in BLN1 regardless of case.
        AprsIs.setTopicOn(ctx, "#POTA", true)
        AprsIs.addCustomTopic(ctx, "net")
        AprsIs.setTopicOn(ctx, "#net", true)
        // The custom #net topic with text "sunday net" captures "Join the Sunday Net" even without
        // the tag, but not BLN3's "#net tag alone".
        AprsIs.setTopicText(ctx, "#net", "sunday net")
        connect()
        srv.inject("SM0XYZ>APRS,TCPIP*::BLN1     :Activating #pota SE-0001")
        srv.inject("SM0QQQ>APRS,TCPIP*::BLN2     :Join the Sunday Net")
        srv.inject("SM0ZZZ>APRS,TCPIP*::BLN3     :#net tag alone")
        srv.inject("SM0END>APRS,TCPIP*::BLN4     :end")
        // The last injected line, BLN4, is awaited in the activity list before the topic list is
        // checked.
        waitFor("all lines") { AprsIs.activitySnapshot().any { it.startsWith("SM0END") } }
        assertEquals(listOf("SM0XYZ", "SM0QQQ"), AprsIs.topicSnapshot().map { it.from })
    }
}
