/*
 * Adds an SvxLink entry with its RX audio chain in Settings, then connects and disconnects it from
 * the SvxLink page, all through MainActivity's Compose UI. The test checks three places the entry
 * reaches: the chain setting in NativeCore.settings, the "peers" list in the "svx" preferences,
 * and the link map NativeCore.svx. @Before empties the link map and settings so those checks see
 * only this test's writes.
 */
package se.lornefen.darthvader

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp") // wider windows never idle with a text field in a dialog (robolectric#8460)
class SvxTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun clear() { NativeCore.svx.clear(); NativeCore.settings.clear() }

    @Test fun addsAnEntryWithItsAudioAndConnectsAndDisconnectsIt() {
        UiMode.setAdvanced(rule.activity, true) // the per-entry audio button shows in the advanced UI
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Add SvxLink entry").performScrollTo().performClick()
        rule.onNodeWithText("Name (shown in grid)").performTextInput("Ref1")
        rule.onNodeWithText("Reflector host").performTextInput("ref.example")
        rule.onNodeWithText("Audio settings").performClick()
        // The RX chain's Enabled switch: stored under the entry and pushed to the engine.
        rule.onAllNodes(isToggleable() and hasAnyAncestor(hasAnyDescendant(hasText("Receive (RX)"))))[0].performClick()
        // The chain is pushed as soon as the switch flips, before Save, under a key joining mode,
        // label and direction. Its first element, the Enabled flag, is now true.
        assertEquals(true, (NativeCore.settings["chain:SvxLink:Ref1:rx"] as List<*>)[0])
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithText("Save").performClick()
        // The row summary shows the host followed by separators with empty parts, since only name
        // and host were typed.
        rule.onNodeWithText("ref.example  ·    ·  v2").assertExists()
        val saved = loadList(rule.activity.getSharedPreferences("svx", Context.MODE_PRIVATE), "peers").single()
        // No port was typed, so the entry is saved with the port 5300 and the host under "server".
        assertEquals(listOf("Ref1", "ref.example", "5300"), listOf(saved["label"], saved["server"], saved["port"]))

        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("SvxLink").performClick()
        rule.onNodeWithText("Connect").performClick()
        // No talkgroup was chosen, so the connected state shows TG 0.
        rule.onNodeWithText("connected · TG 0").assertExists()
        // Index 1 of the link's argument list holds the host.
        assertEquals("ref.example", NativeCore.svx["Ref1"]!![1])
        rule.onNodeWithText("Disconnect").performClick()
        // Disconnect removes the label from the link map instead of leaving an entry behind.
        assertFalse("Ref1" in NativeCore.svx)
        rule.onNodeWithText("disconnected").assertExists()
    }
}
