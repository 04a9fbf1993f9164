/*
 * Tests Reassembler, which rebuilds a payload from the parts Chunking.split makes and rejects bad
 * streams with a short reason string. A 30 000-byte payload, whose bytes cycle through 0..250,
 * splits into three parts. The put helper sends a part under a stream id and clock value, with its
 * data or sha optionally swapped, so each case changes one field.
 */
package gr.peldero.hellas.transport

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReassemblerTest {
    private val payload = ByteArray(30_000) { (it % 251).toByte() }
    private val parts = Chunking.split(payload)

    private fun Reassembler.put(p: Chunking.Part, id: String = "s1", now: Long = 0L, data: String = p.data, sha: String = p.sha) =
        accept(id, p.i, p.n, p.size, sha, data, now)

    private fun reason(r: Reassembler.Result) = (r as Reassembler.Result.Rejected).reason

    @Test
    fun partsInAnyOrderWithDuplicatesRebuildThePayloadOnce() {
        val r = Reassembler()
        assertEquals(3, parts.size)
        assertEquals(Reassembler.Result.Pending, r.put(parts[2]))
        assertEquals(Reassembler.Result.Pending, r.put(parts[2]))
        assertEquals(Reassembler.Result.Pending, r.put(parts[0]))
        val done = r.put(parts[1]) as Reassembler.Result.Done
        assertArrayEquals(payload, done.payload)
        assertEquals(0, r.pending())
        // A finished id is not rebuilt from replayed parts within the TTL.
        assertEquals("done", reason(r.put(parts[0])))
    }

    @Test
    fun conflictsBadIntegrityAndLimitsAreRejected() {
        val r = Reassembler()
        r.put(parts[0])
        // The same index under the same id with different data is a dup-conflict, while an exact
        // repeat only stays Pending.
        assertEquals("dup-conflict", reason(r.put(parts[0], data = parts[1].data)))
        r.put(parts[0], id = "s2")
        // A part whose sha differs from the one the stream began with is a conflict.
        assertEquals("conflict", reason(r.put(parts[1], id = "s2", sha = "0".repeat(64))))
        val bad = "0".repeat(64)
        r.put(parts[0], id = "s3", sha = bad); r.put(parts[1], id = "s3", sha = bad)
        // All three parts carry the same invented sha, so no conflict arises. The check fails only
        // once the payload is complete and hashed, and the failed stream is dropped.
        assertEquals("integrity", reason(r.put(parts[2], id = "s3", sha = bad)))
        assertEquals(0, r.pending())
        // Header checks each give their own reason: too many parts, a total above MAX_TOTAL, an
        // index not below n, unparsable base64 and an empty id.
        assertEquals("n", reason(r.accept("x", 0, Chunking.MAX_PARTS + 1, 10, bad, "QQ==")))
        assertEquals("size", reason(r.accept("x", 0, 1, Chunking.MAX_TOTAL + 1, bad, "QQ==")))
        assertEquals("i", reason(r.accept("x", 1, 1, 10, bad, "QQ==")))
        assertEquals("b64", reason(r.accept("x", 0, 1, 10, bad, "*not*")))
        assertEquals("id", reason(r.accept("", 0, 1, 10, bad, "QQ==")))
    }

    @Test
    fun streamsExpireAfterTtlAndTheOldestIsEvictedPastTheCap() {
        // With room for two streams, starting a third evicts the one started earliest.
        val r = Reassembler(maxStreams = 2)
        r.put(parts[0], id = "a", now = 0)
        r.put(parts[0], id = "b", now = 1)
        r.put(parts[0], id = "c", now = 2)
        assertEquals(2, r.pending())
        // "a" was evicted: finishing it needs all three parts again.
        r.put(parts[1], id = "a", now = 3)
        assertEquals(Reassembler.Result.Pending, r.put(parts[2], id = "a", now = 4))
        // After the TTL everything pending is gone.
        r.put(parts[1], id = "x", now = Chunking.TTL_MS + 10)
        assertEquals(1, r.pending())
        assertTrue(r.put(parts[0], id = "x", now = Chunking.TTL_MS + 11) is Reassembler.Result.Pending)
    }
}
