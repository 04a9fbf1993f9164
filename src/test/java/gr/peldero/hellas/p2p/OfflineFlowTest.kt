/*
 * Puts the other phone offline with "!away 8" and sends it a text while it is away. The text must
 * still be QUEUED 2 s later, reach the other phone within 60 s of it reconnecting, and then turn
 * SENT.
 */
package gr.peldero.hellas.p2p

import gr.peldero.hellas.data.MsgState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineFlowTest {
    @Test
    fun aTextToAnOfflinePeerWaitsAndIsDeliveredWhenItConnects() = twoPhones {
        Hellas.sendText("102", "!away 8")
        waitUntil("the other phone offline") { Hellas.online.value["102"] == false }
        Hellas.sendText("102", "όσο έλειπες")
        val queued = lastMessage("102") { it.body == "όσο έλειπες" }!!
        // Checking only after 2 s gives any immediate send attempt time to change the state.
        Thread.sleep(2_000)
        assertEquals(MsgState.QUEUED, Hellas.store.find("102", queued.mid)!!.state)
        waitUntil("delivery after reconnect", 60_000) { lastMessage("102") { it.body == "got: όσο έλειπες" } != null }
        waitUntil("our copy sent") { Hellas.store.find("102", queued.mid)!!.state == MsgState.SENT }
    }
}
