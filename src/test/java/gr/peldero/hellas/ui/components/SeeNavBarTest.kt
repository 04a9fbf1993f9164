/*
 * Renders SeeNavBar and HellasTheme under Robolectric with a compose rule. The first test gives
 * CHATS a badge of 3 and CALLS a badge of 0, then taps the calls tab. The second flips a dark flag
 * held in mutableStateOf and reads back both the theme's own colors and Material's background
 * after each recomposition.
 */
package gr.peldero.hellas.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import gr.peldero.hellas.ui.theme.DarkBackground
import gr.peldero.hellas.ui.theme.HellasColors
import gr.peldero.hellas.ui.theme.HellasTheme
import gr.peldero.hellas.ui.theme.LightBackground
import gr.peldero.hellas.ui.theme.hellasColors
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SeeNavBarTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun badgesShowCountsAndTheTappedTabBecomesActive() {
        var tapped: SeeTab? = null
        var active by mutableStateOf(SeeTab.CHATS)
        rule.setContent {
            HellasTheme(dark = false) {
                // The tap callback writes active, so the selection moves only because the test
                // feeds the tapped tab back in.
                SeeNavBar(active, { tapped = it; active = it }, mapOf(SeeTab.CHATS to 3, SeeTab.CALLS to 0))
            }
        }
        rule.onNodeWithText("3", useUnmergedTree = true).assertExists()
        // A zero count shows no badge at all.
        rule.onAllNodesWithText("0", useUnmergedTree = true).assertCountEquals(0)
        rule.onNodeWithText("Συνομιλίες").assertIsSelected()
        // Tapping must report CALLS through the callback and move the selected state from the
        // chats tab to the calls tab.
        rule.onNodeWithText("Κλήσεις").assertIsNotSelected().performClick()
        assertEquals(SeeTab.CALLS, tapped)
        rule.onNodeWithText("Κλήσεις").assertIsSelected()
        rule.onNodeWithText("Συνομιλίες").assertIsNotSelected()
    }

    @Test
    fun themePicksDarkOrLightTokensAndScheme() {
        var dark by mutableStateOf(true)
        var seen: HellasColors? = null
        var scheme = androidx.compose.ui.graphics.Color.Unspecified
        rule.setContent {
            HellasTheme(dark = dark) { seen = hellasColors; scheme = MaterialTheme.colorScheme.background }
        }
        // waitForIdle lets the composition run, so seen and scheme are set before they are read.
        rule.waitForIdle()
        assertEquals(true to DarkBackground, seen!!.dark to seen!!.background)
        assertEquals(DarkBackground, scheme)
        dark = false
        rule.waitForIdle()
        assertEquals(false to LightBackground, seen!!.dark to seen!!.background)
        assertEquals(LightBackground, scheme)
    }
}
