/*
 * Drives SettingsScreen and InviteUserDialog against one ControlServer for the whole class, signed
 * in as 101. Before each test the server and update URLs are set, and Hellas and UiPrefs are
 * started. A login is made only when no session remains from an earlier test. Helpers scroll the
 * lazy list to a row before touching it, find a switch by where it sits on screen, and wait up to
 * 20 seconds for text to appear or vanish.
 */
package gr.peldero.hellas.ui.screens

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import gr.peldero.hellas.AppUpdater
import gr.peldero.hellas.UpdateCheck
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.p2p.otherPhone
import gr.peldero.hellas.p2p.validatedNetwork
import gr.peldero.hellas.ui.UiPrefs
import gr.peldero.hellas.ui.theme.HellasTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ControlServer

/** The settings screens against the in-process server, signed in as maria (101). */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Set in signIn from validatedNetwork(); used for the clipboard and the files dir.
     */
    private lateinit var ctx: Context

    // One server and one sign-in for the class: Hellas is one object per process.
    companion object { val server by lazy { ControlServer().start() } }

    @Before fun signIn() {
        System.setProperty("hellas.server", server.url)
        System.setProperty("hellas.updates", server.url + "/download/")
        ctx = validatedNetwork()
        Hellas.start(ctx)
        UiPrefs.init(ctx)
        // Later tests reuse the session left by the first.
        if (Hellas.session.value == null) runBlocking { Hellas.login("maria", "maria-secret-101") }
    }

    private fun settings() = rule.setContent { HellasTheme(dark = false) { SettingsScreen() } }
    /**
     * onNode requires exactly one node that can scroll to an index.
     */
    private fun scrollTo(text: String): SemanticsNodeInteraction {
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        return rule.onNodeWithText(text)
    }
    /**
     * The switch is matched by layout rather than by tree: it is the first toggleable whose
     * vertical span overlaps the title's. For example, a title at 400..450 matches a switch at
     * 410..440 but not one at 460..500.
     */
    private fun switchBeside(title: String): SemanticsNodeInteraction {
        val row = scrollTo(title).fetchSemanticsNode().boundsInRoot
        return rule.onAllNodes(isToggleable())
            .filter(SemanticsMatcher("beside $title") { it.boundsInRoot.top < row.bottom && it.boundsInRoot.bottom > row.top }).onFirst()
    }
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test fun accountRowsShowOurNumberAndCopyIt() {
        settings()
        rule.onNodeWithText("@maria · SEE2P ID 101").assertExists()
        // Tapping copies 101 to the clipboard and relabels the row.
        rule.onNodeWithText("101 · πατήστε για αντιγραφή").performClick()
        rule.onNodeWithText("101 · αντιγράφηκε").assertExists()
        assertEquals("101", ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test fun revokingALinkedDeviceRemovesItFromTheList() {
        // The second client signs in to 101 as tablet before the screen opens, so the device list
        // has a tablet row.
        otherPhone().apply { runBlocking { login("maria", "maria-secret-101", "tablet") } }
        settings()
        scrollTo("Κρυπτογράφηση, κλείδωμα, συνδεδεμένες συσκευές, αντίγραφα").performClick()
        scrollTo("Συνδεδεμένες συσκευές και συνεδρίες")
        waitFor("tablet")
        // The first Ανάκληση is the one beside tablet, and the second is the dialog's confirm
        // button.
        rule.onNode(hasText("Ανάκληση") and hasAnySibling(hasText("tablet"))).performClick()
        rule.onNode(hasText("Ανάκληση") and hasAnyAncestor(isDialog())).performClick()
        waitGone("tablet")
    }

    @Test fun creatingAnInviteShowsALinkAndRevokingItRemovesIt() {
        // Shows the dialog alone, without the settings screen around it.
        rule.setContent { HellasTheme(dark = false) { InviteUserDialog(onDismiss = {}) } }
        rule.onNodeWithText("Νέος σύνδεσμος πρόσκλησης").performClick()
        waitFor("${server.url}/app/#c=", substring = true)
        waitFor("Πρόσκληση · ανοιχτή")
        rule.onNodeWithText("Ανάκληση").performScrollTo().performClick()
        waitGone("Πρόσκληση · ανοιχτή")
        waitFor("Ανοιχτές προσκλήσεις: 0 από 5")
    }

    @Test fun recoveryCodesNeedThePasswordAndShowTenCodes() {
        settings()
        rule.onNodeWithText("Κωδικοί ανάκτησης λογαριασμού").performClick()
        rule.onNodeWithText("Τρέχων κωδικός").performTextInput("wrong-password")
        rule.onNodeWithText("Δημιουργία").performClick()
        waitFor("Λάθος κωδικός")
        rule.onNodeWithText("Τρέχων κωδικός").performTextReplacement("maria-secret-101")
        rule.onNodeWithText("Δημιουργία").performClick()
        // A recovery code is three groups of four letters a–z or digits 2–9, joined by dashes.
        // getOrElseNullable makes nodes without text count as no match.
        val code = SemanticsMatcher("a recovery code") { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text.matches(Regex("[a-z2-9]{4}-[a-z2-9]{4}-[a-z2-9]{4}")) }
        }
        rule.waitUntil(20_000) { rule.onAllNodes(code).fetchSemanticsNodes().size == 10 }
        rule.onNodeWithText("Αντιγραφή").performClick()
        // The copied text has one code per line.
        assertEquals(10, ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.lines().size)
    }

    @Test fun themeAndCallSwitchesChangeUiPrefs() {
        settings()
        // Picking this option stores theme mode 1.
        scrollTo("Φωτεινό").performClick()
        assertEquals(1, UiPrefs.themeMode.value)
        scrollTo("30″").performClick()
        assertEquals(30, UiPrefs.ringTimeoutSec.value)
        // Read first, so the test holds whichever value the switch starts with.
        val ringback = UiPrefs.ringbackOn.value
        switchBeside("Ήχος αναμονής").performClick()
        assertEquals(!ringback, UiPrefs.ringbackOn.value)
    }

    // The row's check, called here: under the compose test rule the row's toast would run on the IO thread the check resumes on.
    @Test fun updateRowSaysUpToDateThenDownloadsANewerVersionCheckingItsSha256() {
        settings()
        scrollTo("Έλεγχος για ενημέρωση")
        // The check reports version 3, named 1.3, as up to date, and the row shows so.
        server.release(3, "1.3", byteArrayOf(1, 2, 3))
        assertEquals(UpdateCheck.UpToDate("1.3"), runBlocking { AppUpdater.checkNow(ctx) })
        waitFor("✓ Έχετε την τελευταία έκδοση")
        // This 64-hex-digit hash is not the bytes' own, so verification fails and no apk is left
        // at update/5.apk.
        server.release(5, "1.5", byteArrayOf(5, 5, 5), sha256 = "ab".repeat(32))
        assertEquals(UpdateCheck.Failed("Σφάλμα: το αρχείο δεν επαληθεύτηκε"), runBlocking { AppUpdater.checkNow(ctx) })
        assertFalse(File(ctx.filesDir, "update/5.apk").exists())
        // 200,000 bytes of index times 7, cut to a byte; for example, index 37 gives 259, stored
        // as 3. Released without an explicit sha256, they must download whole to update/5.apk.
        val apk = ByteArray(200_000) { (it * 7).toByte() }
        server.release(5, "1.5", apk)
        assertEquals(UpdateCheck.Available, runBlocking { AppUpdater.checkNow(ctx) })
        assertTrue(File(ctx.filesDir, "update/5.apk").readBytes().contentEquals(apk))
    }
}
