package gr.peldero.hellas.p2p

import gr.peldero.hellas.data.MsgState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        assertEquals(MsgState.SENT, Hellas.store.find("102", mine.mid)!!.state)

        // More messages than a rotation allows: the other phone rotates the keys halfway.
        Hellas.sendText("102", "!burst 55")
        waitUntil("55 texts", 60_000) { (0 until 55).all { i -> lastMessage("102") { it.body == "b$i" } != null } }
        val device = Hellas.sessions.devicesOf("102").single()
        assertTrue(Hellas.sessions.epochOf(device) >= 2)
    }
}
