/*
 * Walks the YSF, NXDN, M17 and P25 flows through the real UI. An entry is added in Settings, which
 * saves it as the "peers" list in the mode's preferences, and is then connected and disconnected
 * from the mode's page. add fills the dialog and checks the stored host. connect clicks and
 * compares the argument list written into the mode's NativeCore map, then waits for Disconnect.
 * disconnect expects the map to be empty. The expected lists fix the order in which each start
 * hands values over.
 */
package se.lornefen.darthvader

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** YSF, NXDN, M17 and P25 from their Settings lists and Operate pages, and the host-list pick. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class ReflectorLinksTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Empties the maps connect and disconnect compare against, plus the NXDN talker map the talker
     * test writes.
     */
    @Before fun clear() {
        listOf(NativeCore.ysf, NativeCore.nxdn, NativeCore.m17, NativeCore.p25).forEach { it.clear() }
        NativeCore.nxdnTalkers.clear()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    // The last match: a dialog's field, where the Settings page behind has one of the same name.
    private fun type(field: String, text: String) = rule.onAllNodesWithText(field).onLast().performTextInput(text)
    private fun scrollTo(text: String) = rule.onNodeWithText(text).performScrollTo()
    /**
     * Waits up to 5000 ms for any node with the text, for UI that changes after a click rather
     * than at once.
     */
    private fun shown(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * single fails unless exactly one entry is saved for the mode, so each test saves one entry
     * per mode.
     */
    private fun peer(domain: String) = loadList(rule.activity.getSharedPreferences(domain, Context.MODE_PRIVATE), "peers").single()
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    /** Adds an entry from Settings (label field, label, host, port, then the mode's own fields). */
    private fun add(mode: String, labelField: String, label: String, hostPort: String, vararg more: Pair<String, String>) {
        scrollTo("Add $mode entry").performClick()
        // hostPort is split at ':', so "nxdn.example:41400" fills "nxdn.example" and "41400". The
        // check below expects them stored rejoined as one host value.
        type(labelField, label); type("Reflector host", hostPort.substringBefore(':')); type("Port", hostPort.substringAfter(':'))
        more.forEach { (f, v) -> type(f, v) }
        click("Save")
        assertEquals(hostPort, peer(mode.lowercase())["host"])
    }
    private fun connect(links: Map<String, List<Any>>, label: String, args: List<Any>) {
        click("Connect")
        // The map is keyed by the entry's label, and the whole argument list is compared in order.
        assertEquals(args, links[label])
        shown("Disconnect")
    }
    /**
     * Expects no link at all to remain, not just this entry's.
     */
    private fun disconnect(links: Map<String, List<Any>>) { click("Disconnect"); assertTrue(links.isEmpty()) }

    @Test fun ysfEntryStartsWithItsDgIdAndStops() {
        UiMode.setAdvanced(rule.activity, true) // the per-entry audio button shows in the advanced UI
        click("Settings")
        scrollTo("Add YSF entry").performClick()
        type("Label *", "Park"); type("Reflector host", "ysf.example"); type("Port", "42000")
        // The audio dialog must show its RX section. It is closed before Save so the entry dialog
        // is on top again.
        click("Audio dir \u203A"); rule.onNodeWithText("Receive (RX)").assertExists(); click("Close"); click("Save")
        scrollTo("YSF callsign (blank: general)").performTextInput("sm0abc")
        back(); click("YSF")
        type("DG-ID RX", "7")
        assertEquals("ysf.example:42000" to "7", peer("ysf").let { it["host"] to it["dgidRx"] })
        // The callsign typed as "sm0abc" arrives upper-cased in three positions, and the DG-ID 7
        // typed on the YSF page comes last.
        connect(NativeCore.ysf, "Park", listOf("Park", "ysf.example", 42000, "SM0ABC", "", "SM0ABC", "SM0ABC", "ALL", 0, 7))
        disconnect(NativeCore.ysf)
    }

    @Test fun nxdnEntryStartsWithCallsignAndRidAndShowsAndNotesTheTalker() {
        click("Settings")
        add("NXDN", "Label", "Nx", "nxdn.example:41400", "Talkgroup" to "65000")
        scrollTo("NXDN callsign (blank: general)").performTextInput("sm0abc"); scrollTo("NXDN RID").performTextInput("4321")
        back(); click("NXDN")
        connect(NativeCore.nxdn, "Nx", listOf("Nx", "nxdn.example", 41400, "SM0ABC", 65000, 4321, 0))
        // A talker set after connecting must appear on the page and be noted in last heard under
        // the entry's label.
        NativeCore.nxdnTalkers["Nx"] = 2001
        shown("2001")
        assertTrue(LastHeardStore.entries(rule.activity).any { it.mode == "NXDN" && it.src == 2001 && it.server == "Nx" })
        disconnect(NativeCore.nxdn)
    }

    @Test fun m17ModuleIsOneLetterAndTheLinkStateIsShown() {
        click("Settings")
        add("M17", "Server label (required)", "Em", "m17.example:17000", "Module (A-Z)" to "b7")
        // From the input "b7" a single upper-case letter, "B", is saved.
        assertEquals("B", peer("m17")["module"])
        back(); click("M17")
        rule.onNodeWithText("Not linked").assertExists()
        connect(NativeCore.m17, "Em", listOf("Em", "m17.example", 17000, CheckIn.callsign(rule.activity), "B"))
        shown("Em: linked to module B")
        disconnect(NativeCore.m17); shown("Not linked")
    }

    @Test fun p25EntryIsEditedAndStartsOnItsTalkgroup() {
        click("Settings")
        add("P25", "Label", "Pe", "p25.example:41000", "Talkgroup" to "10200")
        rule.onAllNodesWithText("Edit").onFirst().performScrollTo().performClick() // P25 holds the first saved entry
        // The Port field is cleared first so the saved value is 41001 and not a mix of old and new
        // digits.
        rule.onAllNodesWithText("Port").onLast().performTextClearance(); type("Port", "41001"); click("Save")
        assertEquals("p25.example:41001", peer("p25")["host"])
        back(); click("P25")
        connect(NativeCore.p25, "Pe", listOf("Pe", "p25.example", 41001, CheckIn.callsign(rule.activity), 10200, 0))
        disconnect(NativeCore.p25)
    }

    @Test fun aHostListPrefillsANewEntryAndAMissingListSaysSo() {
        click("Settings")
        // With no YSF list file in filesDir the picker reports that instead of listing rows.
        scrollTo("Add YSF from list").performClick(); rule.onNodeWithText("No list downloaded", substring = true).assertExists(); click("Close")
        File(rule.activity.filesDir, "NXDN_Hosts.txt").writeText("# name host port\nAlpha\tnx.example   41400\n")
        // A row shows the name, two blanks, then host:port.
        scrollTo("Add NXDN from list").performClick(); click("Alpha  nx.example:41400")
        rule.onNodeWithText("Audio settings").assertDoesNotExist() // plain UI: no per-entry audio
        click("Save")
        // Only label and host are compared, since the saved entry can hold further keys.
        assertEquals(mapOf("label" to "Alpha", "host" to "nx.example:41400"), peer("nxdn").filterKeys { it == "label" || it == "host" })
    }
}
