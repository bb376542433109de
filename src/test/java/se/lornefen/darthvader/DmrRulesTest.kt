/*
 * Checks the rules behind DMR SMS and DMR APRS without the UI, by calling sendDmrSms,
 * loadIdentities, RadioId, Announcer and Aprs directly and reading what NativeCore recorded.
 * send() wraps sendDmrSms with one server labelled Home plus the given keys, fresh state holders
 * and the "etsi" format, and returns the status line it set. Before each test NativeCore's link
 * map and sent SMS list are cleared, so each assertion sees only its own sends.
 */
package se.lornefen.darthvader

import android.app.Application
import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File

/** The rules DMR SMS and DMR APRS rest on: identity, slot, callsign lookup and refusals; the
 *  link's voice cue. */
@RunWith(RobolectricTestRunner::class)
class DmrRulesTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * Two identities, A with ID 1001 and B with ID 1002, the default for send().
     */
    private val ids = listOf(mapOf("label" to "A", "dmrId" to "1001"), mapOf("label" to "B", "dmrId" to "1002"))
    /**
     * Shared with send(): it resets both before each call, and sendDmrSms writes back the resolved
     * ID and the private-call flag.
     */
    private val to = mutableStateOf("")
    private val pc = mutableStateOf(false)

    @Before fun clear() { NativeCore.dmr.clear(); NativeCore.sentSms.clear() }

    /** Runs the SMS form's send and returns its status line. */
    private fun send(toText: String, server: Map<String, String>, identities: List<Map<String, String>> = ids,
                     text: String = "hi", peer: String = "Home", slot: Int = 1): String {
        val status = mutableStateOf("")
        to.value = toText; pc.value = false
        // runBlocking makes the test wait until sendDmrSms has finished before the status is read.
        runBlocking {
            // The given server map gets the label Home, which matches the default peer name.
            sendDmrSms(toText, text, peer, listOf(server + ("label" to "Home")), identities, status, to, pc,
                mutableStateOf(slot), mutableStateOf("etsi"), mutableStateOf(text))
        }
        return status.value
    }

    @Test fun identityIsTheServersElseTheFirstElseTheLegacyKeys() {
        // Identity B is found, so ID 1002; Z matches none, so the first identity, 1001, is used.
        send("9", mapOf("identity" to "B")); send("9", mapOf("identity" to "Z"))
        assertEquals(listOf(1002L, 1001L), NativeCore.sentSms.map { it.src })
        prefs("identity").edit().putString("callsign", "SM0OLD").putString("dmrId", "1003").apply()
        // With only the legacy callsign and dmrId keys saved, one identity comes back, labelled by
        // the callsign, with ESSID "00".
        assertEquals(listOf(mapOf("label" to "SM0OLD", "callsign" to "SM0OLD", "dmrId" to "1003", "essid" to "00")),
            loadIdentities(prefs("identity")))
    }

    @Test fun theChosenSlotIsUsedOnlyOnDuplexServers() {
        // Slot 1 is asked for both times: the duplex server uses it and the simplex one sends on
        // 2.
        send("9", mapOf("duplex" to "true")); send("9", mapOf("duplex" to "false"))
        assertEquals(listOf(1, 2), NativeCore.sentSms.map { it.slot })
    }

    @Test fun aCallsignIsSentToItsDmrIdAsAPrivateCall() {
        // A header row, then one row mapping a callsign to ID 2400002.
        File(app.filesDir, "user.csv").writeText("RADIO_ID,CALLSIGN,FIRST_NAME,LAST_NAME,CITY,STATE,COUNTRY\n2400002,SM0ABC,Anna,,Stockholm,,Sweden\n")
        // RadioId loads its list once per process: let it read this one.
        RadioId::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
        RadioId.ensureLoaded(app)
        // The lower-case callsign is found in the list and sent to its ID as a private call.
        assertEquals("Sent to 2400002 via Home (PC)", send("sm0abc", emptyMap()))
        // The To field is replaced by the ID, the private-call flag is set, and the SMS goes to
        // 2400002.
        assertEquals(listOf("2400002", true, 2400002L), listOf(to.value, pc.value, NativeCore.sentSms.single().dst))
        // A callsign missing from the list is refused and nothing is sent.
        assertEquals("No DMR ID found for SM9ZZZ", send("SM9ZZZ", emptyMap()))
    }

    @Test fun theFirstVoiceCueIsSpokenOnceTheSpeechEngineIsUp() {
        // A voice cue on connect, with an announce window of 0.
        prefs("audio").edit().putString("cue_connect", "voice").putInt("announce_window_min", 0).apply()
        // As after the app's start: no speech engine yet.
        Announcer::class.java.getDeclaredField("tts").apply { isAccessible = true }.set(Announcer, null)
        Announcer::class.java.getDeclaredField("ready").apply { isAccessible = true }.setBoolean(Announcer, false)
        // With no engine ready, nothing is spoken yet; the cue for talkgroup 91 waits.
        Announcer.onConnect(app, 91)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertNull(tts.lastSpokenText)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Once init reports success the waiting cue is spoken, the talkgroup read digit by digit.
        assertEquals("connected to talkgroup 9 1", tts.lastSpokenText)
    }

    @Test fun eachRefusalSendsNothing() {
        // The refusals come in this order: empty To, empty message, no peer, no identity.
        assertEquals("Enter a DMR ID, TG or callsign in To.", send("", emptyMap()))
        assertEquals("Enter a message.", send("9", emptyMap(), text = ""))
        assertEquals("No DMR server online — connect one on the DMR screen.", send("9", emptyMap(), peer = ""))
        assertEquals("Set your DMR ID (identity) for this network.", send("9", emptyMap(), identities = emptyList()))
        // DMR APRS: no link up, then no identity, then an empty message.
        Aprs.save(app, AprsConfig(tg = 9, useGps = false, lat = 59.3, lon = 18.1))
        // No link in NativeCore.dmr, so the beacon is refused first.
        assertEquals("APRS: no DMR server online — connect one on the DMR screen", Aprs.beacon(app))
        // A Home link counts as up; the beacon now stops at the missing identity.
        NativeCore.dmr["Home"] = emptyList()
        assertEquals("APRS: set your DMR ID (identity)", Aprs.beacon(app))
        assertEquals("Set your DMR ID (identity) first", Aprs.sendMessage(app, "SM0ABC", "hi"))
        // A blank message is refused with this text even without an identity, so that check comes
        // before the identity check.
        assertEquals("Enter a callsign and a message", Aprs.sendMessage(app, "SM0ABC", " "))
        assertEquals(emptyList<Any>(), NativeCore.sentSms)
    }
}
