/*
 * Tests the DAPNET client against a local server speaking its line protocol: the login line, the
 * echo, page acknowledgements, reconnects, server parsing and the refusals of the send call. setUp
 * waits up to five seconds for an earlier "dapnet-rx" thread to end. It then clears the "pocsag"
 * preferences and saves the loopback address with this server's port, the transmitter name and the
 * key. tearDown stops the client and closes the server. srv.await returns a line from the exchange
 * that matches the predicate, or null, which assertNotNull turns into a failure, so the assertions
 * read the exchange in order.
 */
package se.lornefen.darthvader

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.lornefen.darthvader.servers.DapnetServer

@RunWith(RobolectricTestRunner::class)
class DapnetTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A new server per test instance; its login check expects tx1 and key1.
     */
    private val srv = DapnetServer("tx1", "key1")

    @Before fun setUp() {
        val end = System.currentTimeMillis() + 5000 // a worker of an earlier test ends first
        // Unlike the other waits, this one does not fail; after five seconds setUp goes on anyway.
        while (Thread.getAllStackTraces().keys.any { it.name == "dapnet-rx" } && System.currentTimeMillis() < end) Thread.sleep(20)
        ctx.getSharedPreferences("pocsag", Context.MODE_PRIVATE).edit().clear().commit()
        // The loopback address as a numeric host, so no name lookup is needed.
        Dapnet.save(ctx, server = "${InetAddress.getLoopbackAddress().hostAddress}:${srv.port}", txName = "TX1", authKey = "key1")
    }

    @After fun tearDown() { Dapnet.stop(); srv.close() }

    @Test fun loginAcceptedThenPagesAreAckedAndKeptButTimePagesAreNotKept() {
        Dapnet.start(ctx)
        // The login line in brackets: client name and version, then the transmitter name
        // lower-cased from TX1, then the key.
        assertEquals("[darthvader v0.1.0 tx1 key1]", srv.await { true })
        assertEquals("2:0001", srv.await { it.startsWith("2") }) // the echo, on a line of its own
        assertEquals("connected", Dapnet.stateText)
        val before = Dapnet.pages().size
        // Each page is acknowledged with its number plus one: #05 gives #06 +.
        srv.page("#05 6:1:9C8:3:Hi:there")
        assertNotNull(srv.await { it == "#06 +" })
        srv.page("#06 5:1:9C4:0:123456") // numeric time
        assertNotNull(srv.await { it == "#07 +" })
        // Numbering wraps at #FF, whose acknowledgement is #00 +; the XTIME page is acknowledged
        // but not kept.
        srv.page("#FF 6:1:E0:3:XTIME=1234")
        assertNotNull(srv.await { it == "#00 +" })
        // Only the first page is kept: ric 0x9C8 is 2504 and function 3, and the text keeps the
        // colons after the fourth field.
        assertEquals(listOf(Triple(0x9C8L, 3, "Hi:there")), Dapnet.pages().drop(before).map { Triple(it.ric, it.func, it.text) })
    }

    @Test fun refusedLoginSaysLoginFailed() {
        // Only the key is changed; the server and transmitter name stay as setUp saved them.
        Dapnet.save(ctx, authKey = "wrong")
        Dapnet.start(ctx)
        assertNotNull(srv.await { it == "+" })
        assertEquals("login failed: invalid credentials", Dapnet.stateText)
    }

    @Test fun reconnectsAfterABackoffAndAtOnceOnNetworkChange() {
        Dapnet.start(ctx)
        assertNotNull(srv.await { it == "2:0001" })
        var t = System.currentTimeMillis()
        srv.drop()
        assertNotNull(srv.await { it.startsWith("[") })
        // The server dropped the link, and the next login came no sooner than 900 ms later.
        assertTrue(System.currentTimeMillis() - t >= 900)
        assertNotNull(srv.await { it == "2:0001" })
        t = System.currentTimeMillis()
        Dapnet.onNetworkChanged()
        assertNotNull(srv.await { it.startsWith("[") })
        // After a network change the client logs in again within 900 ms, skipping the backoff.
        assertTrue(System.currentTimeMillis() - t < 900)
    }

    @Test fun startAfterStopConnectsAtOnceWithTheSavedSettings() {
        val host = InetAddress.getLoopbackAddress().hostAddress
        // Port 1 on loopback, so the connect fails and the state starts with "failed".
        Dapnet.save(ctx, server = "$host:1")
        Dapnet.start(ctx)
        val end = System.currentTimeMillis() + 5000
        while (!Dapnet.stateText.startsWith("failed") && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(Dapnet.stateText.startsWith("failed"))
        Dapnet.stop()
        Dapnet.save(ctx, server = "$host:${srv.port}")
        Dapnet.start(ctx)
        // The next start uses the newly saved port and connects within three seconds, with no wait
        // left over from the failure.
        assertNotNull(srv.await(3000) { it == "2:0001" })
        assertEquals("connected", Dapnet.stateText)
    }

    @Test fun serverIsHostColonPortAndTheDefaultIsStoredOnlyWhenNoneIsSaved() {
        val p = ctx.getSharedPreferences("pocsag", Context.MODE_PRIVATE)
        p.edit().clear().commit()
        saveDefaultServer(p, mutableStateOf("dapnet.example.org"), mutableStateOf("43434"))
        // The second call stores nothing, since a server is already saved.
        saveDefaultServer(p, mutableStateOf("other.example.org"), mutableStateOf("1"))
        assertEquals("dapnet.example.org" to 43434, Dapnet.config(ctx).let { it.host to it.port })
        Dapnet.save(ctx, server = "pager.example.org")
        // A server with no ":port" reads back with port 0.
        assertEquals("pager.example.org" to 0, Dapnet.config(ctx).let { it.host to it.port })
    }

    @Test fun sendRefusesWithoutApiLoginOrRecipients() {
        // Without API username and password the send is refused before recipients are checked.
        Dapnet.send(ctx, "hi", "DL1ABC", "all", false)
        assertEquals("DAPNET username/password missing", Dapnet.lastSend)
        Dapnet.save(ctx, user = "u", pass = "p")
        // A group list of only blanks and commas counts as no group, so the send is refused.
        Dapnet.send(ctx, "hi", "DL1ABC", " , ", false)
        assertEquals("recipient callsign and transmitter group required", Dapnet.lastSend)
    }
}
