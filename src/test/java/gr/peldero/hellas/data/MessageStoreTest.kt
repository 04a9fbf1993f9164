/*
 * Exercises MessageStore. Incoming mids are deduplicated for DEDUP_MS even after removal, and
 * MAX_PER_CONV drops the oldest messages. States only move forward, merging takes in only unknown
 * messages and names, and JSON round-trips the store. Each test builds its own store.
 */
package gr.peldero.hellas.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageStoreTest {
    private fun msg(mid: String, ts: Long, mine: Boolean = false, peer: String = "1234", st: MsgState = MsgState.RECEIVED) =
        ChatMsg(mid, peer, mine, "κείμενο $mid", ts, st)

    @Test
    fun incomingIsDedupedWithinTheWindowAndListsAreCapped() {
        val s = MessageStore()
        assertTrue(s.addIncoming(msg("a", 1), now = 0))
        s.remove("1234", "a")
        // The message was removed, yet its mid is still remembered as seen, so it is refused
        // inside the window.
        assertFalse(s.addIncoming(msg("a", 1), now = 10))
        // Pruning at DEDUP_MS + 1 forgets the mid seen at time 0, so the same message is accepted
        // again.
        s.pruneSeen(MessageStore.DEDUP_MS + 1)
        assertTrue(s.addIncoming(msg("a", 1), now = MessageStore.DEDUP_MS + 2))
        for (i in 0 until MessageStore.MAX_PER_CONV + 5) s.add(msg("m$i", 100L + i))
        val list = s.messages("1234")
        assertEquals(MessageStore.MAX_PER_CONV, list.size)
        // Five over the cap: m0 to m4, the oldest by timestamp, are dropped, which leaves m5
        // first.
        assertEquals("m5", list.first().mid)
    }

    @Test
    fun statesNeverRegressAndFailedOnlyFollowsQueued() {
        val s = MessageStore()
        s.add(msg("a", 1, mine = true, st = MsgState.QUEUED))
        assertTrue(s.setState("a", MsgState.READ))
        assertFalse(s.setState("a", MsgState.SENT))
        // FAILED is refused once the message has moved past QUEUED.
        assertFalse(s.setState("a", MsgState.FAILED))
        s.add(msg("b", 2, mine = true, st = MsgState.QUEUED))
        assertTrue(s.setState("b", MsgState.FAILED))
    }

    @Test
    fun mergeAddsUnknownMessagesAndNamesAndRoundTripsThroughJson() {
        val a = MessageStore().apply { add(msg("x", 5)); setName("1234", "Νίκος", user = true) }
        val b = MessageStore().apply {
            add(msg("x", 5)); add(msg("y", 1).copy(file = FileInfo("f.png", 3, "image/png", "s", 1, ok = true)))
            setName("1234", "Άλλος"); setName("5678", "Ελένη"); ensure("5678")
        }
        // Only y is new, since x is already in a, so the count is 1.
        assertEquals(1, a.mergeFrom(b))
        // Ordered by timestamp: y (ts 1) comes before x (ts 5).
        assertEquals(listOf("y", "x"), a.messages("1234").map { it.mid })
        // The merged file info arrives with ok false, though b's copy had ok true.
        assertEquals(false, a.find("1234", "y")!!.file!!.ok)
        // The name set with user = true is kept over b's name; 5678 had no name in a, so it takes
        // b's.
        assertEquals("Νίκος", a.name("1234"))
        assertEquals("Ελένη", a.name("5678"))
        val copy = MessageStore().apply { loadJson(a.toJson()) }
        assertEquals(a.messages("1234"), copy.messages("1234"))
        assertEquals("Νίκος", copy.name("1234"))
        assertNull(copy.findAny("zz"))
    }
}
