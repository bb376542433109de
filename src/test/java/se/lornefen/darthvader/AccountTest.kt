/*
 * Robolectric tests of the account client, the check-in and SIP registration, each run against a
 * local fake server. Before each test the "account" prefs are cleared and the base URL points at
 * an AccountServer that accepts callsign SM0ABC with password secret. That server is closed after
 * each test. Tests that call other Account methods log in first. The check-in test runs its own
 * CheckInServer, and the SIP test reads the registrations NativeCore records.
 */
package se.lornefen.darthvader

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.lornefen.darthvader.servers.AccountServer
import se.lornefen.darthvader.servers.CheckInServer

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Fake account server; it records sent messages in sent and serves the inbox and positions
     * arrays the tests fill.
     */
    private val srv = AccountServer("SM0ABC", "secret")
    private val busy = mutableStateOf(true)
    private val status = mutableStateOf("")

    @Before fun setUp() {
        ctx.getSharedPreferences("account", Context.MODE_PRIVATE).edit().clear().commit()
        // The base URL is stored with a trailing slash.
        Account.setBaseUrl(ctx, srv.baseUrl + "/")
    }

    @After fun tearDown() = srv.close()

    /**
     * The callsign is given with spaces and in lower case, yet the status shows SM0ABC, so login
     * trims and upper-cases it. busy and status are shared fields, so each assert reads the status
     * of the last call.
     */
    private fun login(password: String) =
        runBlocking { loginAccount(ctx, mutableStateOf(" sm0abc "), mutableStateOf(password), busy, status) }

    @Test fun refusedLoginSaysSoAndALoginProvisionsTheKey() {
        login("wrong")
        assertEquals("Login failed (check URL / callsign / password)", status.value)
        assertFalse(Account.loggedIn(ctx))
        login("secret")
        assertEquals("Logged in as SM0ABC", status.value)
        assertTrue(Account.loggedIn(ctx))
        // A base URL saved without its scheme is a failed login, not a crash.
        Account.setBaseUrl(ctx, srv.baseUrl.substringAfter("://"))
        login("secret")
        assertEquals("Login failed (check URL / callsign / password)", status.value)
    }

    @Test fun settingsRoundTrip() {
        login("secret")
        // The round trip relies on data class equality of every field. The summary then shows the
        // latitude, the longitude and "beacon on" for the one true boolean.
        val s = AprsAccountSettings(59.3, 18.0, "/-", "9", "hello", true, 30)
        assertTrue(Account.setSettings(ctx, s))
        assertEquals(s, Account.getSettings(ctx))
        runBlocking { showAccountSettings(ctx, busy, status) }
        assertEquals("Account: 59.3, 18.0 · beacon on", status.value)
    }

    @Test fun messagesInboxPositionsAndAtMost16Routes() {
        login("secret")
        assertTrue(Account.sendMessage(ctx, "sm0xyz", "hi"))
        // The destination is upper-cased before it is sent, so sm0xyz reaches the server as
        // SM0XYZ.
        assertEquals("SM0XYZ", srv.sent.getJSONObject(0).getString("dest"))
        srv.inbox.put(JSONObject("""{"ts":1700,"src":"SM0XYZ","dest":"SM0ABC","text":"yo","msg_id":"1","dir":"in",
            "client_msg_id":"c1","ack_status":"acked","ack_ts":1701}"""))
        // Each JSON field maps to one ApiMessage argument in order, with ts and ack_ts kept as
        // numbers.
        assertEquals(listOf(ApiMessage(1700, "SM0XYZ", "SM0ABC", "yo", "1", "in", "c1", "acked", 1701)), Account.inbox(ctx))
        srv.positions.put(JSONObject("""{"callsign":"SM0XYZ","lat":59.1,"lon":18.2,"alt":30.5,"course":90,"speed":12,
            "ts":1702,"dmrid":"2400001","src":"aprs"}"""))
        assertEquals(listOf(ApiPosition("SM0XYZ", 59.1, 18.2, 30.5, 90, 12, 1702, "2400001", "aprs")), Account.positions(ctx))
        // Twenty routes, N0 to N19, are sent. Only the first 16 come back, and setRoutes still
        // reports success.
        val routes = List(20) { ApiRoute("N$it", "$it", "24000$it") }
        assertTrue(Account.setRoutes(ctx, routes))
        assertEquals(routes.take(16), Account.routes(ctx))
    }

    @Test fun updateIsOfferedOnlyForAnotherVersion() {
        // The SSID and the case are dropped, so sm0abc-9 is sent as SM0ABC.
        CheckIn.setCallsign(ctx, "sm0abc-9")
        val general = ctx.getSharedPreferences("general", Context.MODE_PRIVATE)
        // This server offers 9.9.9, which is not the app's own version, so run returns that update
        // with its URL. The second server offers the app's version, and run returns null.
        CheckInServer("9.9.9", "https://example.org/dv.apk").use {
            general.edit().putString("checkin_url", it.url).commit()
            assertEquals(UpdateInfo("9.9.9", "https://example.org/dv.apk"), CheckIn.run(ctx))
            // poll takes the check-in body the server received.
            val sent = it.checkIns.poll()
            assertEquals(listOf("SM0ABC", CheckIn.version(), CheckIn.platform()),
                listOf(sent.getString("callsign"), sent.getString("version"), sent.getString("platform")))
        }
        CheckInServer(CheckIn.version(), "https://example.org/dv.apk").use {
            general.edit().putString("checkin_url", it.url).commit()
            assertNull(CheckIn.run(ctx))
        }
    }

    @Test fun sipAccountsRegisterWithAorAndRegistrarPerTransportButNotOthers() {
        NativeCore.sipAccounts.clear()
        fun acct(label: String, server: String, transport: String, protocol: String = "SIP") =
            mapOf("label" to label, "protocol" to protocol, "server" to server, "user" to "100", "pass" to "pw", "transport" to transport)
        // Six accounts: three SIP accounts that differ by transport and port, one IAX2 account,
        // one with an empty label and one with a blank server.
        SipStore.save(ctx, listOf(acct("tls", "pbx.example.org:5061", "tls"), acct("tcp", "pbx.example.org", "tcp"),
            acct("udp", "pbx.example.org:5060", "udp"), acct("iax", "pbx.example.org", "udp", "IAX2"),
            acct("", "pbx.example.org", "udp"), acct("blank", " ", "udp")))
        // Only the three SIP accounts that have a label and a non-blank server are registered.
        // Each gets the AoR sip:user@server, the registrar sip:server, the user, the password and
        // the transport. ";transport=" is added for tcp and tls but not for udp.
        runBlocking { PhoneScreenRegistration(ctx)(this) }
        assertEquals(mapOf(
            "tcp" to listOf("sip:100@pbx.example.org;transport=tcp", "sip:pbx.example.org;transport=tcp", "100", "pw", "tcp"),
            "tls" to listOf("sip:100@pbx.example.org:5061;transport=tls", "sip:pbx.example.org:5061;transport=tls", "100", "pw", "tls"),
            "udp" to listOf("sip:100@pbx.example.org:5060", "sip:pbx.example.org:5060", "100", "pw", "udp")),
            NativeCore.sipAccounts.toMap())
        val live = runBlocking { PhoneScreenAccounts(mutableStateOf(SipStore.load(ctx)))(this) }
        // Registered accounts show "registering", while the IAX2 and blank-server accounts show an
        // empty string. The account with an empty label has no entry at all.
        assertEquals(mapOf("tls" to "registering", "tcp" to "registering", "udp" to "registering", "iax" to "", "blank" to ""), live)
    }
}
