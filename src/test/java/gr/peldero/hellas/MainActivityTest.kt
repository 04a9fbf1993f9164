/*
 * Launches MainActivity from a view intent that carries an invite code in its fragment, against a
 * ControlServer started in-process, and checks the signed-out and signed-in screens through the
 * Compose rule. The server URL has to be in the hellas.server property and Hellas started before
 * the launch, so the app talks to that server. The theme check draws the decor view into a bitmap
 * and compares one pixel with the dark and light background colours. Two received messages, one
 * per peer, are put in the store before login, so the chats tab badge reads 2.
 */
package gr.peldero.hellas

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import gr.peldero.hellas.data.ChatMsg
import gr.peldero.hellas.data.MsgState
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.p2p.validatedNetwork
import gr.peldero.hellas.ui.UiPrefs
import gr.peldero.hellas.ui.theme.DarkBackground
import gr.peldero.hellas.ui.theme.LightBackground
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.server.ControlServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * An empty rule: ActivityScenario launches the activity, and the rule is used only to query
     * and wait on its compose hierarchy.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun startsOnLoginWithTheLinkedCodeThenChatsOnceSignedIn() {
        val server = ControlServer().start()
        System.setProperty("hellas.server", server.url)
        Hellas.start(validatedNetwork())
        val code = "Zq8-invite_code_0042"
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.relay.example/app/#c=$code"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use { scenario ->
            // Signed out: the login screen, on the new-account tab with the link's code.
            rule.onNodeWithText(code).assertExists()

            // The theme follows UiPrefs.themeMode (2 dark by default, 1 light).
            fun corner(): Int {
                var px = 0
                scenario.onActivity { a ->
                    val v = a.window.decorView
                    val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                    v.draw(Canvas(bmp))
                    // Two pixels in from the bottom-right edge, a spot the assertions expect to
                    // show the screen background.
                    px = bmp.getPixel(v.width - 2, v.height - 2)
                }
                return px
            }
            assertEquals(DarkBackground.toArgb(), corner())
            UiPrefs.setThemeMode(1)
            // Lets recomposition apply the new theme mode before the second draw.
            rule.waitForIdle()
            assertEquals(LightBackground.toArgb(), corner())

            // Signed in: the chats tab, its badge summing the unread messages of the chats (one each).
            for (peer in listOf("102", "103")) Hellas.store.add(ChatMsg("m$peer", peer, false, "γεια", System.currentTimeMillis(), MsgState.RECEIVED))
            Hellas.changed()
            runBlocking { Hellas.login("maria", "maria-secret-101") }
            // Login and navigation finish asynchronously, so this polls for up to 10 s until a
            // node with the chats tab text is also selected.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Συνομιλίες") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
            // The badge text sits inside the tab's merged semantics node, so it is found as its
            // own node only in the unmerged tree.
            rule.onNodeWithText("2", useUnmergedTree = true).assertExists()
        }
        server.shutdown()
    }
}
