/*
 * Compose UI tests of MainActivity screens under Robolectric at the h891dp height. They check that
 * the theme and zoom set in settings survive an activity recreate and that the audio route and
 * announcer choices are stored. They also check that Last heard shows a talker from a radio ID
 * CSV, that Exit stops the links in every protocol map and finishes, that the leave dialog runs
 * save or discard before leaving, and that the DMR editor lists identities. Two tests replace the
 * activity content with one composable so it can be driven without navigation.
 */
package se.lornefen.darthvader

import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.navigation.compose.rememberNavController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class AppScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Being a getter, it reads the rule's activity on each use, including after a recreate.
     */
    private val ctx get() = rule.activity.applicationContext

    private fun openSettings() = rule.onNodeWithText("Settings").performClick()

    @Test fun themeAndZoomAreSavedAndRestoredAtStart() {
        openSettings()
        rule.onNodeWithText("Dark").performScrollTo().performClick()
        // Two fingers move apart from 40 px to 300 px, a pinch out. The assert below expects the
        // saved scale to be 2f.
        rule.onRoot().performTouchInput { pinch(center - Offset(20f, 0f), center - Offset(150f, 0f), center + Offset(20f, 0f), center + Offset(150f, 0f)) }
        rule.waitForIdle()
        assertEquals(ThemeMode.Dark to 2f, ThemePrefs.load(ctx) to ZoomPrefs.load(ctx))
        ThemeState.mode = ThemeMode.System; ZoomState.scale = 1f   // as a new process starts
        // Recreating runs startup again, and the assert shows that startup loads the theme and
        // zoom from prefs into their states.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        assertEquals(ThemeMode.Dark to 2f, ThemeState.mode to ZoomState.scale)
    }

    @Test fun audioSettingsPickARouteACueAndShowTuningWhenAdvanced() {
        // The audio manager is given a speaker and an earpiece, so the route list offers Earpiece.
        shadowOf(ctx.getSystemService(AudioManager::class.java)).setAvailableCommunicationDevices(
            listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        openSettings()
        rule.onNodeWithText("Earpiece").performScrollTo().performClick()
        // The assert ties this first "off" button to the announcer's connect mode.
        rule.onAllNodesWithText("off")[0].performScrollTo().performClick()
        assertEquals("Earpiece" to "off", AudioRoute.current(ctx) to Announcer.connectMode(ctx))
        // Audio priority stays hidden until Advanced UI is switched on.
        rule.onNodeWithText("Audio priority").assertDoesNotExist()
        rule.onNodeWithText("Advanced UI", substring = true).performScrollTo().performClick()
        rule.onNodeWithText("Audio priority").performScrollTo()
    }

    @Test fun lastHeardShowsAnEntryWithItsTalker() {
        // A one-row radio ID CSV, loaded before the voice note, so talker 2401001 resolves to
        // SM0ABC with name, city, country and flag.
        File(ctx.filesDir, "user.csv").writeText("RADIO_ID,CALLSIGN,FIRST,LAST,CITY,STATE,COUNTRY\n2401001,SM0ABC,Anna,,Stockholm,,Sweden\n")
        restart(RadioId); RadioId.ensureLoaded(ctx); restart(LastHeardStore)
        LastHeardStore.noteVoice(ctx, "DMR", "BM", src = 2401001)
        rule.onNodeWithText("Last heard").performClick()
        // The entry shows up after a delay, so the test waits up to 5 s for its text.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("SM0ABC (2401001) 🇸🇪\nAnna — Stockholm, Sweden").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("DMR · BM · ", substring = true).assertExists()
    }

    @Test fun exitStopsEveryLinkAndFinishes() {
        // One entry is put into each native link map, so Exit has something to stop in every
        // protocol.
        NativeCore.dmr["BM"] = emptyList(); NativeCore.svx["S"] = List(9) { 0 }; NativeCore.iax["A"] = "2000"
        listOf(NativeCore.ysf, NativeCore.nxdn, NativeCore.m17, NativeCore.p25).forEach { it["X"] = emptyList() }
        rule.onNodeWithContentDescription("Exit").performClick()
        // The first click opens a confirm dialog, and the clickable Exit node in that dialog
        // confirms.
        rule.onNode(hasText("Exit") and hasClickAction()).performClick()
        // Android runs the stop the DMR service was sent.
        generateSequence { shadowOf(rule.activity.application).nextStartedService }
            .forEach { Robolectric.buildService(DmrService::class.java, it).create().startCommand(0, 1) }
        // The DMR map may empty a little later, so the test waits up to about one second.
        repeat(50) { if (NativeCore.dmr.isNotEmpty()) Thread.sleep(20) }
        assertTrue(listOf(NativeCore.dmr, NativeCore.svx, NativeCore.iax, NativeCore.ysf, NativeCore.nxdn, NativeCore.m17, NativeCore.p25).all { it.isEmpty() })
        assertTrue(rule.activity.isFinishing)
    }

    @Test fun leaveDialogSavesOrDiscardsThenLeaves() {
        // A standalone guard: onSave and onDiscard log into done, and leave is given a callback
        // that logs "left".
        val guard = DirtyGuard()
        val done = mutableListOf<String>()
        guard.onSave = { done += "save" }; guard.onDiscard = { done += "discard" }
        rule.runOnUiThread { rule.activity.setContent {
            val pending = remember { mutableStateOf<(() -> Unit)?>(null) }
            guard.askLeave = { pending.value = it }   // as DvApp wires it
            @Composable fun <T> s(v: T): MutableState<T> = remember { mutableStateOf(v) }
            DvAppContent(ctx, rememberNavController(), remember { mutableIntStateOf(0) }, s(null), guard, s(null),
                s(false), s(false), pending, s(false))(PaddingValues())
        } }
        rule.waitForIdle()
        // Each round marks the guard dirty, so leave goes through the dialog. The order in done
        // shows that save or discard runs before the leave action.
        for (button in listOf("Save", "Discard")) {
            guard.dirty = true
            rule.runOnUiThread { guard.leave { done += "left" } }
            rule.onNodeWithText(button).performClick()
        }
        assertEquals(listOf("save", "left", "discard", "left"), done)
    }

    @Test fun dmrEditorListsEachIdentityWithItsDmrId() {
        rule.runOnUiThread { rule.activity.setContent {
            @Composable fun s() = remember { mutableStateOf("") }
            @Composable fun b(v: Boolean = false) = remember { mutableStateOf(v) }
            Column {
                // Most arguments are empty states. The single identity should appear as callsign •
                // DMR ID.
                DmrServerEditorContent(s(), b(), b(true), s(), listOf(mapOf("label" to "SM0ABC", "callsign" to "SM0ABC", "dmrId" to "2401001")),
                    b(), s(), ctx, b(), s(), s(), s(), b(), b(), s(), b(), b(), s(), s(), s(), s(), s(), s(), s(), s(), s(), s(), s(), s(), s())
            }
        } }
        rule.onNodeWithText("SM0ABC • 2401001").assertExists()
    }
}
