/*
 * Drives the EchoLink flow through MainActivity's Compose UI, then tests the incoming-chat poller
 * on its own. The first test types a callsign and password in Settings and leaves Settings through
 * the back dispatcher. It then goes online and connects a node, reading the result from the
 * on-screen state text and from the NativeCore fields the UI writes. The second test stores a
 * callsign in the "echolink" preferences, seeds NativeCore.echoChat, runs pollIncoming once and
 * compares the notifications it posted.
 */
package se.lornefen.darthvader

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class EchoLinkTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Puts the shared echo state back to offline, with no peer and a refresh count of zero, so
     * what an earlier test did cannot leak into these checks.
     */
    @Before fun clear() { NativeCore.echoOnline = false; NativeCore.echoPeer = ""; NativeCore.echoRefreshes = 0 }

    @Test fun savesTheAccountGoesOnlineAndConnectsANode() {
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("EchoLink callsign").performScrollTo().performTextInput("sm0own")
        rule.onNodeWithText("EchoLink password").performScrollTo().performTextInput("secret")
        // Back is sent through the dispatcher on the UI thread to leave Settings. The account
        // typed there is only checked after going online.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("EchoLink").performClick()
        rule.onNodeWithText("State: offline").assertExists()
        rule.onNodeWithText("Go online").performClick()
        rule.onNodeWithText("State: online").assertExists()
        // The callsign comes back upper-cased ("sm0own" becomes "SM0OWN"), while the password
        // keeps its case. The third field is empty and the fourth is the server host.
        assertEquals(listOf("SM0OWN", "secret", "", "servers.echolink.org"), NativeCore.settings["echoAccount"])
        // Going online must trigger exactly one refresh, counted up from the zero set in clear.
        assertEquals(1, NativeCore.echoRefreshes)
        rule.onNodeWithText("Node number").performTextInput("123456")
        rule.onNodeWithText("Connect").performClick()
        rule.onNodeWithText("State: online · in QSO with 123456").assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
class EchoLinkChatTest {
    @Test fun chatFromOthersReachesMessagesAndOwnLinesAreSkipped() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        ctx.getSharedPreferences("echolink", Context.MODE_PRIVATE).edit().putString("callsign", "SM0OWN").apply()
        NativeCore.echoChat.clear()
        // The lines cover each case. The own callsign in either case and with blanks around '>' is
        // skipped. A message whose text holds '>' splits only at the first one, so "hi > there"
        // stays whole. A line with no '>' posts nothing.
        NativeCore.echoChat += listOf("SM0OWN>mine", "sm0own > mine too", "SM0XYZ>hi > there", "no separator")
        pollIncoming(ctx)
        val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }
        assertEquals(listOf("EchoLink: SM0XYZ" to "hi > there"), shown)
    }
}
