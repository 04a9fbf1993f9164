/*
 * Drives sign-in and invite redemption through one composition that shows LoginScreen while
 * Hellas.session is null and ChatListScreen otherwise, against a ControlServer started here. A
 * wrong password must show the server's error, and the right one must reach the chat list as 102.
 * After signing out, a prefilled invite code must create an account that can then sign in with its
 * own password.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollTo
import gr.peldero.hellas.net.createInvite
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.p2p.otherPhone
import gr.peldero.hellas.p2p.validatedNetwork
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.ControlServer

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule val rule = createComposeRule()

    private fun shown(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun signInFailsWithServerMessageThenReachesTabsAndRedeemCreatesAccount() {
        val server = ControlServer().start()
        System.setProperty("hellas.server", server.url)
        Hellas.start(validatedNetwork())
        // A second client signed in to 101 as a tablet creates the invite, and first is its code.
        val code = runBlocking { otherPhone().run { login("maria", "maria-secret-101", "tablet"); createInvite() } }.first
        // This is Compose state, so setting it after sign-out recomposes LoginScreen with the
        // invite code.
        var prefill by mutableStateOf<String?>(null)
        rule.setContent {
            val session by Hellas.session.collectAsState()
            if (session == null) LoginScreen(prefill, onScanQR = {}) else ChatListScreen({ _, _ -> }, {}, {})
        }

        rule.onNodeWithText("Αριθμός ή όνομα χρήστη").performTextInput("nikos")
        rule.onNodeWithText("Κωδικός").performTextInput("wrong-password")
        // More than one node reads Σύνδεση, and the last one is clicked.
        rule.onAllNodesWithText("Σύνδεση").onLast().performClick()
        shown("Λάθος στοιχεία σύνδεσης")

        // The password field is found by its current text in the unmerged tree, and its content is
        // replaced rather than appended to.
        rule.onNodeWithText("wrong-password", useUnmergedTree = true).performTextReplacement("nikos-secret-102")
        rule.onAllNodesWithText("Σύνδεση").onLast().performClick()
        shown("Συνομιλίες")
        assertEquals("102", Hellas.session.value?.number)

        runBlocking { Hellas.signOut() }
        prefill = code
        shown("Κωδικός πρόσκλησης")
        rule.onNodeWithText("Όνομα χρήστη (αν ζητηθεί)").performTextInput("kostas")
        rule.onNodeWithText("Κωδικός (12+ χαρακτήρες, προαιρετικό)").performTextInput("kostas-secret-1")
        rule.onNodeWithText("Δημιουργία λογαριασμού").performScrollTo().performClick()
        shown("Συνομιλίες")
        runBlocking { Hellas.signOut() }
        // Signs in as the new account with the password given at redemption.
        runBlocking { Hellas.login("kostas", "kostas-secret-1") }
        server.shutdown()
    }
}
