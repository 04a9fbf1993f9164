/*
 * Runs a chat between this client, signed in as 101, and a second phone, 102, which answers
 * messages with "got:" lines and answers "!show" and "!safety" commands with descriptions read
 * back here. One composition swaps NumberChatScreen, SafetyNumberScreen and VoicemailScreen by the
 * screen state, inside a registry owner that answers every launch with the result field. The steps
 * depend on their order: the sent message's mid is reused for the edit, reaction and delete
 * checks, and the photo's mid tells its answer apart from the voicemail's.
 */
package gr.peldero.hellas.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper.getMainLooper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import gr.peldero.hellas.data.ChatMsg
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.p2p.lastMessage
import gr.peldero.hellas.p2p.twoPhones
import gr.peldero.hellas.transport.Chunking
import gr.peldero.hellas.ui.theme.HellasTheme
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.microphone.RecordedVoice

@RunWith(RobolectricTestRunner::class)
class ChatScreensTest {
    @get:Rule val rule = createComposeRule()

    /** What the next launched picker or permission request answers. */
    private var result: Any? = null
    /**
     * Ignores the contract and input and answers at once with whatever result holds. The test
     * therefore sets result before the click that launches: a file Uri for the photo picker, and
     * true before recording.
     */
    private val owner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, result)
            }
        }
    }

    /**
     * Matches on substrings, so text inside a longer node, such as a quote, counts.
     */
    private fun seen(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil throws if the text has not appeared within 30 seconds, which fails the test.
     */
    private fun waitFor(text: String) = rule.waitUntil(30_000) { seen(text) }
    /**
     * The other phone's answers as the chat sees them: the store has an answer before the chat's list does, and the list
     * scrolls to its end when the answer comes, which would cut short a search of it started meanwhile.
     */
    private fun answers(prefix: String): List<ChatMsg> = Hellas.messages("102").value.filter { !it.mine && it.body.startsWith(prefix) }
    private fun answer(prefix: String): ChatMsg? = answers(prefix).lastOrNull()
    /**
     * Each !show brings a new show: answer, and earlier answers stay in the list. So n is how many
     * answers must exist before the newest is read, and the second call passes 2 to skip the first
     * answer.
     */
    private fun show(mid: String, n: Int): String {
        Hellas.sendText("102", "!show $mid")
        rule.waitUntil(30_000) { answers("show:").size == n }
        return answer("show:")!!.body
    }
    private fun menu(text: String, action: String) {
        // A lazy list composes only the rows in view, so the message is scrolled to before it is
        // long-pressed.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        // The first: the other phone's answers quote what they answer.
        rule.onAllNodesWithText(text).onFirst().performTouchInput { longClick() }
        rule.onNodeWithText(action).performClick()
    }

    @Test
    fun chatSafetyNumberAndVoicemailWithTheOtherPhone() = twoPhones {
        // 0 shows the chat, 1 the safety number and any other value the voicemail screen;
        // assigning it recomposes the same content.
        var screen by mutableIntStateOf(0)
        // This is the code handed to SafetyNumberScreen as scanned, and it stays null until the
        // test sets one.
        var scanned by mutableStateOf<String?>(null)
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                HellasTheme(dark = false) {
                    when (screen) {
                        0 -> NumberChatScreen("102", "nikos", {}, {}, {})
                        1 -> SafetyNumberScreen("102", "nikos", {}, {}, scanned)
                        else -> VoicemailScreen("102", "nikos", VmReason.NO_ANSWER) {}
                    }
                }
            }
        }
        // Typed and sent: shown here, and the other phone answers it.
        rule.onNode(hasSetTextAction()).performTextInput("γεια σου")
        rule.onNodeWithContentDescription("Αποστολή").performClick()
        waitFor("γεια σου")
        waitFor("got: γεια σου")
        // Kept for its mid, which the later !show commands ask about.
        val mine = lastMessage("102") { it.mine && it.body == "γεια σου" }!!

        // A reply from the menu quotes the answer.
        menu("got: γεια σου", "↩️ Απάντηση")
        rule.onNode(hasSetTextAction()).performTextInput("απάντηση")
        rule.onNodeWithContentDescription("Αποστολή").performClick()
        waitFor("got: απάντηση")
        // My reply's reply field must hold the mid of the answer it quoted.
        assertEquals(answer("got: γεια σου")!!.mid, lastMessage("102") { it.mine && it.body == "απάντηση" }!!.reply)

        // Edited and reacted to here, the other phone's copy changes; deleted for everyone, it is gone there.
        menu("γεια σου", "✏️ Διόρθωση")
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("γεια σας")
        rule.onNodeWithContentDescription("Αποστολή").performClick()
        menu("γεια σας", "👍")
        // The show answer's fields are split on '|'. After the edit and the reaction, the body is
        // the new text and 101's thumbs-up is listed.
        assertEquals("show: γεια σας|{101=👍}|true|false", show(mine.mid, 1).split('|').take(4).joinToString("|"))
        menu("γεια σας", "🗑️ Διαγραφή για όλους")
        rule.onNodeWithText("Διαγραφή").performClick()
        waitFor("Το μήνυμα διαγράφηκε")
        // Deleted for everyone, the body is empty and the fourth field turns true, while the
        // reaction remains. n is 2 because the first show answer is still in the list.
        assertEquals("show: |{101=👍}|true|true", show(mine.mid, 2).split('|').take(4).joinToString("|"))

        // A picked image goes out as a photo and arrives whole.
        val png = File(RuntimeEnvironment.getApplication().cacheDir, "pic.png")
        // A 64 by 48 PNG is written to the app's cache, and its file Uri becomes the picker's
        // answer.
        png.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        result = Uri.fromFile(png)
        rule.onNodeWithContentDescription("Επισύναψη").performClick()
        rule.onNodeWithText("🖼️ Φωτογραφία").performClick()
        rule.waitUntil(30_000) { lastMessage("102") { it.mine && it.file != null } != null }
        val pic = lastMessage("102") { it.mine && it.file != null }!!
        // The PNG is sent re-encoded, as pic.jpg with type image/jpeg.
        assertEquals("pic.jpg" to "image/jpeg", pic.file!!.name to pic.file.mime)
        rule.waitUntil(30_000) { lastMessage("102") { it.reply == pic.mid } != null }
        // The other phone reports the SHA-256 of what it received, which must equal the hash of
        // the bytes this side stored for the photo.
        assertEquals("got: file true ${Chunking.sha256(Hellas.fileBytes(pic.mid)!!)} false 0", lastMessage("102") { it.reply == pic.mid }!!.body)

        // Both sides compute the same safety number; the other phone's code scanned here verifies, another one does not.
        Hellas.sendText("102", "!safety")
        rule.waitUntil(30_000) { answer("safety:") != null }
        val theirs = answer("safety:")!!.body.removePrefix("safety: ")
        assertEquals(safetyNumberOf("102"), theirs)
        screen = 1
        waitFor(theirs.take(5))
        scanned = theirs
        waitFor("Οι αριθμοί ταιριάζουν")
        // The reversed number differs from theirs, so the comparison must fail.
        scanned = theirs.reversed()
        waitFor("Οι αριθμοί δεν ταιριάζουν")

        // A recorded voicemail is sent as a voice message.
        screen = 2
        result = true
        rule.onNodeWithText("Ηχογράφηση").performClick()
        rule.onNodeWithText("Τέλος").performClick()
        rule.onNodeWithText("Αποστολή").performClick()
        waitFor("στάλθηκε")
        // The photo's answer also starts with "got: file", so the wait is for an answer that does
        // not reply to the photo.
        rule.waitUntil(30_000) { answer("got: file") != null && answer("got: file")!!.reply != pic.mid }
        // The expected hash is of RecordedVoice.BYTES, which the MediaRecorder shadow writes into
        // the recording file on stop.
        assertEquals("got: file true ${Chunking.sha256(RecordedVoice.BYTES)} true 0", answer("got: file")!!.body)

        // Played in the chat, the voice note plays for its length, then stops.
        screen = 0
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasContentDescription("Αναπαραγωγή"))
        rule.onNodeWithContentDescription("Αναπαραγωγή").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Παύση").fetchSemanticsNodes().isNotEmpty() }
        // Advances Robolectric's main-looper clock two seconds at once, past the note's end, so
        // playback stops and the play button returns.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        rule.onNodeWithContentDescription("Αναπαραγωγή").assertExists()
        rule.onNodeWithText("0:01").assertExists()
    }
}
