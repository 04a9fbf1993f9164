/*
 * Tests Outbox: the backoff schedule, routing of an unrouted entry to devices, the due, wake and
 * ack steps for each device, expiry after RETENTION_MS that reports only mids no device acked, and
 * a JSON round trip.
 */
package gr.peldero.hellas.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OutboxTest {
    @Test
    fun backoffDoublesUpToTheCap() {
        // Attempt 0 waits 0 ms, then 5 s doubling each time: attempt 3 is 20 s and attempt 6 is
        // 160 s; from attempt 7 on, the 300 s cap holds.
        assertEquals(listOf(0L, 5_000L, 10_000L, 20_000L, 160_000L, 300_000L, 300_000L),
            listOf(0, 1, 2, 3, 6, 7, 40).map { Outbox.backoff(it) })
    }

    @Test
    fun routedEntriesRetryWakeAndAck() {
        val o = Outbox()
        o.enqueue("m1", "1234", listOf(Outbox.UNROUTED), "{}", now = 100)
        // Routing replaces the UNROUTED target with one entry per device, so there are two
        // entries.
        o.route("m1", listOf("d1", "d2"))
        assertTrue(o.unrouted().isEmpty())
        assertEquals(2, o.size())
        o.attempted("d1", "m1", now = 1_000)
        // One attempt at 1 000 makes d1 due 5 000 ms later, matching backoff(1).
        assertTrue(o.due("d1", 1_000 + 4_999).isEmpty())
        assertEquals(1, o.due("d1", 1_000 + 5_000).size)
        // A wake makes the entry due at once, only once per attempt count.
        o.wake("d1")
        assertEquals(1, o.due("d1", 1_001).size)
        assertTrue(o.ack("d1", "m1"))
        assertFalse(o.ack("d1", "m1"))
        // The mid is still pending for d2; acked mids are not reported when they expire.
        assertTrue(o.hasMid("m1"))
        assertTrue(o.expire(100 + Outbox.RETENTION_MS + 1).isEmpty())
    }

    @Test
    fun expiryReportsMidsThatNoDeviceAcked() {
        val o = Outbox()
        o.enqueue("m1", "1234", listOf("d1", "d2"), "{}", now = 0)
        o.enqueue("m2", "1234", listOf("d1"), "{}", now = Outbox.RETENTION_MS)
        // m1, queued at 0, has expired, and both its device entries go; m2, queued at
        // RETENTION_MS, has not, so one entry is left.
        assertEquals(setOf("m1"), o.expire(Outbox.RETENTION_MS + 1))
        assertEquals(1, o.size())
        val copy = Outbox().apply { loadJson(o.toJson()) }
        assertEquals(listOf("m2"), copy.due("d1", 0).map { it.mid })
    }
}
