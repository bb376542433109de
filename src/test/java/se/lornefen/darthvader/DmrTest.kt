/*
 * Drives the DMR screens through Compose and checks what they saved in preferences and what
 * NativeCore recorded. It covers the identity and server editors, the unsaved-changes prompt,
 * connect and disconnect through DmrService, SMS sending and listing, and DMR APRS. The helpers
 * act on the last matching node and scroll to it first when they can, while edit(n) counts Edit
 * buttons from the top. Connect and Disconnect start the service with an intent, and
 * runStartedService feeds that intent to a Robolectric-built DmrService, so each press needs its
 * own call. Before each test NativeCore's link, sent and inbound SMS collections are cleared.
 */
package se.lornefen.darthvader

import android.app.Application
import android.content.Context
import android.media.ToneGenerator
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToneGenerator

/** The DMR jobs through the app's screens, reading what was saved and what the stand-in recorded. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class DmrTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    /** The last match: a dialog or menu comes after the page, and DMR's sections after the others. */
    private fun click(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring) and hasClickAction()).onLast().apply { runCatching { performScrollTo() } }.performClick()
    private fun type(label: String, text: String) =
        rule.onAllNodes(hasText(label) and hasSetTextAction()).onLast().apply { runCatching { performScrollTo() } }.performTextReplacement(text)
    /** The n-th Edit button: DMR's identities and servers come before the other sections' lists. */
    private fun edit(n: Int) = rule.onAllNodes(hasText("Edit") and hasClickAction())[n].performScrollTo().performClick()
    /**
     * Fails the test if the condition is not met within five seconds.
     */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(5_000) { what() }
    /**
     * Returns a check to hand to waitFor rather than a result.
     */
    private fun shown(text: String) = { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /** Hands the intent the app started to Robolectric, as Android would run the service. */
    private fun runStartedService() = Robolectric.buildService(DmrService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    @Before fun clear() {
        NativeCore.dmr.clear(); NativeCore.sentSms.clear(); NativeCore.inboundSms.clear()
    }

    private fun saveIdentityAndServer(vararg kv: Pair<String, String>) {
        // One identity, ID 2400001 with ESSID 01, which the server entry below names by its label.
        saveList(prefs("identity"), "identities", listOf(mapOf("label" to "SM0XYZ", "callsign" to "SM0XYZ", "dmrId" to "2400001", "essid" to "01")))
        // The extra pairs come last in the map, so they replace keys of the same name.
        saveList(prefs("dmr"), "peers", listOf(mapOf("label" to "Home", "identity" to "SM0XYZ", "server" to "dmr.example.net", "port" to "62031") + kv))
    }

    @Test fun identitiesAreAddedEditedAndDeleted() {
        click("Settings"); click("Add Identity entry")
        // ESSID is typed as "1" and saved as typed; the callsign is upper-cased and becomes the
        // label.
        type("Callsign", "sm0xyz"); type("DMR ID", "2400001"); type("ESSID (00-99)", "1")
        click("Save")
        assertEquals(listOf(mapOf("label" to "SM0XYZ", "callsign" to "SM0XYZ", "dmrId" to "2400001", "essid" to "1")),
            loadIdentities(prefs("identity")))
        // Index 0 is the identity's Edit button, since identities come first.
        edit(0); type("DMR ID", "2400009"); click("Save")
        assertEquals("2400009", loadIdentities(prefs("identity")).single()["dmrId"])
        edit(0); click("Delete")
        assertEquals(emptyList<Any>(), loadList(prefs("identity"), "identities"))
    }

    @Test fun unsavedEditsAskBeforeLeaving() {
        click("Settings"); click("Add Identity entry"); click("Cancel")
        rule.onNodeWithText("Unsaved changes").assertDoesNotExist() // nothing typed yet
        click("Add Identity entry"); type("Callsign", "sm0xyz"); click("Cancel")
        rule.onNodeWithText("Unsaved changes").assertExists()
        click("Discard")
        assertEquals(emptyList<Any>(), loadList(prefs("identity"), "identities"))
    }

    @Test fun dmrServerEditorSavesItsFieldsAppliesAudioAndDeletes() {
        // The identity stays for the selector, but the server list is emptied so the editor adds
        // the only entry.
        saveIdentityAndServer(); saveList(prefs("dmr"), "peers", emptyList())
        click("Settings"); click("Add DMR server entry")
        type("Name", "Home"); click("Select identity…"); click("SM0XYZ •", substring = true)
        click("Select network…"); click("Brandmeister"); click("Select Master…"); click("bm2401.example.net", substring = true)
        type("Slot 2 (TS2)", "91"); click("Save")
        val e = loadList(prefs("dmr"), "peers").single()
        // Choosing the master also fills port 62031, and the TS2 field is saved as ts2.
        assertEquals(listOf("Home", "SM0XYZ", "Brandmeister", "bm2401.example.net", "62031", "91"),
            listOf("label", "identity", "network", "server", "port", "ts2").map { e[it] })
        UiMode.setAdvanced(app, true) // the per-entry audio button shows in the advanced UI
        // Index 1 is the new server: the identity's Edit button comes first.
        edit(1); click("Define Audio…")
        rule.onAllNodes(isToggleable()).onLast().performClick() // the TX equalizer, last in the audio dialog
        // The chain sent to NativeCore has true at index 5, and the stored chain has the equalizer
        // on.
        assertEquals(true, (NativeCore.settings["chain:DMR:Home:tx"] as List<*>)[5])
        assertTrue(ChainStore.load(app, ChainStore.serverCtx("DMR", "Home") + ":tx")!!.eqOn)
        click("Close"); click("Delete")
        assertEquals(emptyList<Any>(), loadList(prefs("dmr"), "peers"))
    }

    @Test fun connectStartsTheLinkWithItsIdentityAndDisconnectStopsIt() {
        // Duplex with TS2 91, a password and jitter 200 on both networks.
        saveIdentityAndServer("duplex" to "true", "ts2" to "91", "password" to "pw", "rxJitterWifi" to "200", "rxJitterMobile" to "200")
        // A beep on connect and disconnect, with an announce window of 0.
        prefs("audio").edit().putString("cue_connect", "beep").putInt("announce_window_min", 0).apply()
        click("DMR"); click("Connect")
        // Delivers the Connect intent; without it the service never runs.
        runStartedService()
        waitFor { "Home" in NativeCore.dmr }
        // The link gets the label, host, port, 240000101, which is ID 2400001 × 100 + ESSID 1,
        // then the password, the callsign, two fixed strings, duplex and the other settings, with
        // TS2 91 and jitter 200 at the end.
        assertEquals(listOf("Home", "dmr.example.net", 62031, 240000101L, "pw", "SM0XYZ", "MMDVM_darthvader",
            "20260917_darthvader", true, 1, 0L, 91L, 200), NativeCore.dmr["Home"])
        waitFor { ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_PROP_BEEP } }
        waitFor(shown("connected")); click("Disconnect")
        // Delivers the Disconnect intent, after which the link is gone and the second beep plays.
        runStartedService()
        waitFor { NativeCore.dmr.isEmpty() && ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_PROP_BEEP2 } }
    }

    @Test fun smsIsSentOnTheLinkUpAndReceivedOnesAreListed() {
        // Marks Home as linked without running the service, so sends go out at once.
        saveIdentityAndServer(); NativeCore.dmr["Home"] = emptyList()
        click("DMR"); type("To (DMR ID, TG or callsign)", "2400002"); type("Message", "hello"); click("Send SMS")
        waitFor(shown("Sent to 2400002 via Home (PC)"))
        // Without duplex the SMS goes on slot 2, as a private call from 2400001 to 2400002 in the
        // etsi format.
        assertEquals(listOf(NativeCore.Sms("Home", 2400001, 2400002, 2, true, "hello", "etsi")), NativeCore.sentSms)
        // An inbound record of tab-separated fields; the text's own tab is kept in the listed
        // line.
        NativeCore.inboundSms.add("1700000000\t2400003\t2400001\t1\tsms\tHi\tthere")
        waitFor(shown("2400003 → 2400001 (PC): Hi\tthere"))
    }

    @Test fun dmrAprsSettingsAreSavedAndTheOperatePageBeaconsAndSends() {
        saveIdentityAndServer(); NativeCore.dmr["Home"] = emptyList()
        // Clicking the switch turns GPS off so the typed position is used.
        click("Settings"); click("Use GPS position", substring = true)
        type("Latitude", "59.3"); type("Longitude", "18.1"); type("Beacon TG / ID", "2400002")
        click("DMR server:", substring = true); click("Home"); click("Save DMR APRS")
        val c = Aprs.load(app)
        // Latitude and longitude are compared as floats.
        assertEquals(listOf(false, 59.3f, 18.1f, 2400002L, "Home"), listOf(c.useGps, c.lat.toFloat(), c.lon.toFloat(), c.tg, c.peer))
        // The back press runs on the UI thread to return from Settings.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        click("DMR APRS"); click("Beacon now")
        waitFor(shown("APRS beacon sent to 2400002 via Home (etsi, TS2)"))
        // The beacon text starts with the position at five decimals.
        assertTrue(NativeCore.sentSms.last().text.startsWith("LAT=59.30000,LON=18.10000"))
        type("To callsign", "sm0abc"); type("Message", "hi"); click("Send message")
        waitFor(shown("Sent to SM0ABC via TG 240999"))
        // The message goes out upper-cased, with the callsign in front of the text.
        assertEquals("SM0ABC hi", NativeCore.sentSms.last().text)
    }
}
