/*
 * UI and rule tests of the AllStar links. The first class drives MainActivity: it adds a via entry
 * in settings, saves an IP override for a node and stores a nodeless peer straight into prefs. It
 * then checks on the AllStar page that commands are validated and that Connect hands the via host,
 * port 4569 and node to the native core. The second class calls AllStarLinks, AllStarDb and
 * nodelessTarget directly and reads the argument list NativeCore.lastStart records under
 * "iax:<label>". Both classes clear NativeCore.iax and lastStart first, since those maps live on
 * between tests.
 */
package se.lornefen.darthvader

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp") // wider windows never idle with a text field in a dialog (robolectric#8460)
class AllStarTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun clear() { NativeCore.iax.clear(); NativeCore.lastStart.clear() }

    @Test fun addsAViaEntrySetsAnIpOverrideAndConnectsIt() {
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Add AllStar entry").performScrollTo().performClick()
        rule.onNodeWithText("Label").performTextInput("Hub")
        rule.onNodeWithText("Connect via a node (IAX2)").performClick()
        // The mode picker lists the other three modes besides via.
        for (m in listOf("Nodeless (no node of your own)", "Own node, HTTP registration", "Own node, IAX registration"))
            rule.onNodeWithText(m).assertExists()
        // Two nodes carry the via text, the shown choice and the menu item; onLast picks the menu
        // item.
        rule.onAllNodesWithText("Connect via a node (IAX2)").onLast().performClick()
        rule.onNodeWithText("Node host").performTextInput("hub.example")
        rule.onNodeWithText("Node number").performTextInput("1999")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("via hub.example · node 1999").assertExists()
        rule.onNodeWithText("Node").performScrollTo().performTextInput("1999")
        rule.onNodeWithText("IP override (host[:port])").performTextInput("relay.example")
        rule.onNodeWithText("Save IP override").performScrollTo().performClick()
        assertEquals("relay.example", AllStarDb.ipOverride(rule.activity, "1999"))

        // A second entry, Nl in nodeless mode, goes straight into the allstar prefs, so the
        // AllStar page shows two rows and Connect [0] is Hub.
        savePeer(rule.activity.getSharedPreferences("allstar", Context.MODE_PRIVATE), "", mapOf("label" to "Nl", "mode" to "nodeless"))

        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("AllStar").performClick()
        // *9 is neither *3<node> nor *1, so Send shows the usage hint.
        rule.onNodeWithText("Command (*3<node>, *1)").performTextInput("*9")
        rule.onNodeWithText("Send").performClick()
        rule.onNodeWithText("Type *3<node> or *1").assertExists()
        rule.onAllNodesWithText("Connect")[0].performClick()
        rule.onNodeWithText("node 1999 · calling").assertExists()
        // Items 2 to 6 of the recorded start are the host, port 4569 (no port was typed), two
        // empty strings and the node.
        assertEquals(listOf("hub.example", 4569, "", "", "1999"), NativeCore.lastStart["iax:Hub"]!!.subList(2, 7))
        rule.onNodeWithText("Disconnect").performClick()
        assertFalse("Hub" in NativeCore.iax)
    }
}

/** The rules the AllStar jobs rest on, through the classes the pages call (no allstarlink.org look-ups). */
@RunWith(RobolectricTestRunner::class)
class AllStarRulesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Before fun clear() { NativeCore.iax.clear(); NativeCore.lastStart.clear() }

    /**
     * The !! fails the test with a NullPointerException when no start was recorded for that label.
     */
    private fun args(label: String) = NativeCore.lastStart["iax:$label"]!!

    @Test fun modeBranchesAndHostPortFallbacks() {
        // Plain IAX2 call: a port in host wins over the port field, which is the fallback.
        AllStarLinks.start(ctx, mapOf("label" to "A", "host" to "a.example:4570", "port" to "4571", "node" to "1", "callsign" to "sm0abc"))
        AllStarLinks.start(ctx, mapOf("label" to "B", "mode" to "via", "host" to "b.example", "port" to "4571", "node" to "2"))
        // Index 1 holds the mode: 0 for plain and via, 2 for httpreg and 1 for iaxreg, as the
        // asserts here show.
        assertEquals(listOf(0, "a.example", 4570), args("A").subList(1, 4))
        // Index 7 holds the callsign, upper-cased.
        assertEquals("SM0ABC", args("A")[7])
        assertEquals(listOf(0, "b.example", 4571), args("B").subList(1, 4))
        // httpreg (blank registration host: its registrar sends nothing) and iaxreg (no target: no look-up).
        AllStarLinks.start(ctx, mapOf("label" to "H", "mode" to "httpreg", "ownNode" to "3000", "target" to "2000", "regHost" to ""))
        // For httpreg, index 8 carries the own node, and the target is stored in NativeCore.iax
        // under the label.
        assertEquals(listOf(2, "3000"), listOf(args("H")[1], args("H")[8]))
        assertEquals("2000", NativeCore.iax["H"])
        AllStarLinks.start(ctx, mapOf("label" to "R", "mode" to "iaxreg", "ownNode" to "3001", "regPort" to "4569"))
        // The iaxreg start reaches lastStart only after a while, so the test polls for up to five
        // seconds in 20 ms steps.
        val deadline = System.currentTimeMillis() + 5000
        while (!NativeCore.lastStart.containsKey("iax:R") && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // With no regHost, the host at index 10 falls back to register.allstarlink.org. The
        // regPort 4569 appears at index 11, an empty string at 14 and 4569 again at 15.
        assertEquals(listOf(1, "register.allstarlink.org", 4569, "", 4569), listOf(args("R")[1]) + args("R").subList(10, 12) + args("R").subList(14, 16))
        // Nodeless with no node yet: registered by label, nothing started; a second start replaces (stops) the first.
        AllStarLinks.start(ctx, mapOf("label" to "N", "mode" to "nodeless"))
        // This simulates the first nodeless link having found a node. The second start stops it,
        // so N leaves NativeCore.iax, yet N stays nodeless until stop.
        NativeCore.iax["N"] = "2001"
        AllStarLinks.start(ctx, mapOf("label" to "N", "mode" to "nodeless"))
        assertTrue(AllStarLinks.isNodeless("N") && "N" !in NativeCore.iax)
        AllStarLinks.stop("N")
        assertFalse(AllStarLinks.isNodeless("N"))
    }

    @Test fun ipOverrideKeepsItsPortElseTakesTheDefault() {
        // A bare host gets :4569 appended, a host with a port keeps that port, and a blank
        // override clears it, so ipFor returns an empty string.
        AllStarDb.setIpOverride(ctx, "7001", "relay.example")
        assertEquals("relay.example:4569", AllStarDb.ipFor(ctx, "7001"))
        AllStarDb.setIpOverride(ctx, "7001", "relay.example:4600")
        assertEquals("relay.example:4600", AllStarDb.ipFor(ctx, "7001"))
        AllStarDb.setIpOverride(ctx, "7001", " ")
        assertEquals("", AllStarDb.ipFor(ctx, "7001"))
    }

    @Test fun nodelessCommands() {
        // The digits after *3 are returned, and *1 gives an empty string after trimming. Anything
        // else gives null, including *3 with no node, *3 with letters and a number without a
        // command.
        assertEquals("45225", nodelessTarget("*345225"))
        assertEquals("", nodelessTarget(" *1 "))
        for (bad in listOf("*3", "*3abc", "45225", "*2")) assertNull(nodelessTarget(bad))
    }
}
