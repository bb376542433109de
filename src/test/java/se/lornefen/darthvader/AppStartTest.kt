/*
 * Start-up tests of MainActivity. They check that the app opens on the home screen, that a
 * protocol tile opens its operate page, and that audio, location and notification permissions are
 * requested at launch.
 */
package se.lornefen.darthvader

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun opensOnHomeAndATileOpensItsOperatePage() {
        rule.onNodeWithText("Last heard").assertExists()
        // Finding ☆ Fav after the click shows that the NXDN page opened.
        rule.onNodeWithText("NXDN").performClick()
        rule.onNodeWithText("☆ Fav").assertExists()
    }

    @Test fun asksAtStartForTheRuntimePermissions() {
        // This is null when no request was made, and the assert then fails.
        val asked = shadowOf(rule.activity).lastRequestedPermission?.requestedPermissions?.toSet()
        assertEquals(setOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS), asked)
    }
}
