package se.lornefen.darthvader

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun opensOnHomeAndATileOpensItsOperatePage() {
        rule.onNodeWithText("Last heard").assertExists()
        rule.onNodeWithText("NXDN").performClick()
        rule.onNodeWithText("☆ Fav").assertExists()
    }
}
