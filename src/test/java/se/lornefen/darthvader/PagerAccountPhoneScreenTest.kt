/*
 * Exercises the DAPNET, update-check, account and phone-account screens of MainActivity. Three
 * tests run against local servers from the servers package, each opened with use so it closes when
 * its block ends. The app is pointed at each server through saved settings or Settings fields, and
 * replies are awaited with waitFor because they arrive from background work. The phone-account
 * test needs no server. It checks both NativeCore.sipAccounts and SipStore after saving and after
 * deleting.
 */
package se.lornefen.darthvader

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import se.lornefen.darthvader.servers.AccountServer
import se.lornefen.darthvader.servers.CheckInServer
import se.lornefen.darthvader.servers.DapnetServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class PagerAccountPhoneScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ctx: Context get() = rule.activity

    /**
     * Checks up to 100 times. Each round advances the Compose test clock by 500 ms and sleeps 50
     * ms of real time so background threads can deliver. The final assertExists turns a timeout
     * into a failure naming the missing text. Matching is by substring.
     */
    private fun waitFor(text: String) {
        repeat(100) {
            if (rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()) return
            rule.mainClock.advanceTimeBy(500); Thread.sleep(50)
        }
        rule.onNode(hasText(text, substring = true)).assertExists()
    }

    /**
     * Matches only nodes inside a dialog, so a dialog field is not confused with a node of the
     * same text outside it.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test fun dapnetPageStartsReceivingAndListsPages() {
        DapnetServer("tx1", "key1").use { srv ->
            Dapnet.save(ctx, server = "${InetAddress.getLoopbackAddress().hostAddress}:${srv.port}", txName = "tx1", authKey = "key1")
            rule.onNodeWithText("DAPNET").performClick()
            rule.onNodeWithText("Start").performClick()
            waitFor("Receive: connected")
            // A page pushed by the server is expected to show up as a list row with its RIC and
            // text.
            srv.page("#01 6:1:9C8:3:Hello pager")
            waitFor("RIC 2504/3: Hello pager")
            rule.onNodeWithText("Stop").performClick()
        }
    }

    @Test fun updateCheckShowsAnotherVersionAndDismissCloses() {
        CheckInServer("9.9.9", "https://example.org/dv.apk").use { srv ->
            CheckIn.setCallsign(ctx, "SM0ABC")
            // commit writes the URL synchronously, so it is stored before waitFor starts polling
            // for the check's result.
            ctx.getSharedPreferences("general", Context.MODE_PRIVATE).edit().putString("checkin_url", srv.url).commit()
            waitFor("Version 9.9.9 is available")
            rule.onNodeWithText("Dismiss").performClick()
            rule.onNodeWithText("Update available").assertDoesNotExist()
        }
    }

    @Test fun accountLoginInSettingsThenTheAccountPageShowsItsSettings() {
        AccountServer("SM0ABC", "secret").use { srv ->
            rule.onNodeWithText("Settings").performClick()
            rule.onNodeWithText("Account server URL").performScrollTo().performTextInput(srv.baseUrl)
            rule.onNodeWithText("Account callsign").performScrollTo().performTextInput("SM0ABC")
            rule.onNodeWithText("Account password").performScrollTo().performTextInput("secret")
            rule.onNodeWithText("Log in").performScrollTo().performClick()
            waitFor("Logged in as SM0ABC")
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithText("Account").performClick()
            // A fresh account is expected to report position 0.0, 0.0 with the beacon off.
            waitFor("Account: 0.0, 0.0 · beacon off")
        }
    }

    @Test fun phoneAccountSavedInSettingsIsRegisteredAndDeleteUnregistersIt() {
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Add phone account").performScrollTo().performClick()
        inDialog("Label").performTextInput("desk")
        inDialog("Server (host[:port])").performTextInput("pbx.example.org")
        inDialog("User").performTextInput("100")
        inDialog("Save").performClick()
        // Saving registers the account under its label, with a SIP URI built as sip:user@server.
        assertEquals("sip:100@pbx.example.org", NativeCore.sipAccounts["desk"]?.first())
        assertEquals(listOf("desk"), SipStore.load(ctx).map { it["label"] })
        rule.onAllNodesWithText("Edit").onLast() // the Phone section is the last with Edit rows
            .performScrollTo().performClick()
        // Delete must remove both the registration in NativeCore and the stored entry.
        inDialog("Delete").performClick()
        assertEquals(null, NativeCore.sipAccounts["desk"])
        assertEquals(emptyList<Map<String, String>>(), SipStore.load(ctx))
    }
}
