/*
 * Seeds Hellas' store with three incoming messages from 103 and a saved name. It then drives
 * ChatListScreen through the unread count, opening the chat from its row and from the
 * starred-messages view, and removing it through a confirmation.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import gr.peldero.hellas.data.ChatMsg
import gr.peldero.hellas.data.MsgState
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.p2p.validatedNetwork
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatListScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun unreadBadgeOpensOnTapStarredOpensItsChatAndRemoveAsksFirst() {
        Hellas.start(validatedNetwork())
        val now = System.currentTimeMillis()
        // Timestamps run now-999, now-998 and now-997, so message 3 is the newest, and only
        // message 1 is starred.
        for (i in 1..3) Hellas.store.addIncoming(ChatMsg("m$i", "103", false, "γεια $i", now - 1000 + i, MsgState.RECEIVED, starred = i == 1), now)
        Hellas.store.setName("103", "Ελένη")
        Hellas.publish()
        val opened = mutableListOf<Pair<String, String>>()
        // Each onOpenChat call is recorded as a number and name pair.
        rule.setContent { ChatListScreen(onOpenChat = { n, name -> opened += n to name }, onOpenSettings = {}, onScanQR = {}) }
        rule.onNodeWithText("3").assertExists()
        rule.onNodeWithText("γεια 3").assertExists()
        rule.onNodeWithText("Ελένη").performClick()

        rule.onNodeWithContentDescription("Σημαντικά μηνύματα").performClick()
        rule.onNodeWithText("γεια 1").performClick()
        // The row tap and the starred message both open 103 under its saved name, so two equal
        // pairs are expected.
        assertEquals(listOf("103" to "Ελένη", "103" to "Ελένη"), opened)

        rule.onNodeWithText("Ελένη").performTouchInput { longClick() }
        rule.onNodeWithText("🗑 Αφαίρεση από τη λίστα").performScrollTo().performClick()
        // The list entry only asks. The conversation goes once the dialog's button is pressed, and
        // then the conversation list is empty.
        rule.onNodeWithText("Αφαίρεση").performClick()
        rule.onNodeWithText("Ελένη").assertDoesNotExist()
        assertEquals(emptyList<Any>(), Hellas.conversations.value)
    }
}
