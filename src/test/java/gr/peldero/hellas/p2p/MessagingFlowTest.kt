package gr.peldero.hellas.p2p

import android.app.Notification
import android.app.NotificationManager
import gr.peldero.hellas.MainActivity
import gr.peldero.hellas.data.MsgState
import gr.peldero.hellas.ui.UiPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class MessagingFlowTest {
    @Test
    fun textsTravelBothWaysAndStillDecryptAfterAKeyRotation() = twoPhones {
        // Online without a conversation (the directory's presence); the directory name once one starts.
        assertTrue("102" !in Hellas.store.peers())
        assertEquals("102", Hellas.name("102"))
        Hellas.sendText("102", "γεια σου")
        assertEquals("Νίκος", Hellas.name("102"))
        val mine = lastMessage("102") { it.mine }!!
        // The other phone has it (its answer quotes it) and our copy turned SENT.
        waitUntil("the answer") { lastMessage("102") { it.body == "got: γεια σου" } != null }
        assertEquals(mine.mid, lastMessage("102") { it.body == "got: γεια σου" }!!.reply)
        waitUntil("our copy sent") { Hellas.store.find("102", mine.mid)!!.state == MsgState.SENT }

        // In the background the answer posts a notification that opens the conversation and lights the screen.
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        fun posted() = shadowOf(nm).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        waitUntil("the notification") { posted() == listOf("Νίκος" to "got: γεια σου") }
        assertEquals("102", shadowOf(shadowOf(nm).allNotifications.single().contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_CHAT))
        assertNotNull(ShadowPowerManager.getLatestWakeLock())
        // With the name hidden it says only that a message came; a muted conversation posts none.
        UiPrefs.init(RuntimeEnvironment.getApplication())
        UiPrefs.setHideName(true)
        Hellas.sendText("102", "κρυφό")
        waitUntil("the hidden notification") { posted() == listOf("SEE2P" to "Νέο μήνυμα") }
        Hellas.setMuted("102", true)
        nm.cancelAll()
        Hellas.sendText("102", "σίγαση")
        waitUntil("the muted answer") { lastMessage("102") { it.body == "got: σίγαση" } != null }
        assertEquals(emptyList<Pair<String, String>>(), posted())

        // More messages than a rotation allows: the other phone rotates the keys halfway.
        Hellas.sendText("102", "!burst 55")
        waitUntil("55 texts", 60_000) { (0 until 55).all { i -> lastMessage("102") { it.body == "b$i" } != null } }
        val device = Hellas.sessions.devicesOf("102").single()
        assertTrue(Hellas.sessions.epochOf(device) >= 2)
    }
}
