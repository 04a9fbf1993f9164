/*
 * Collects base64 chunk parts per stream id and, once every slot of a stream is filled, decodes
 * them in index order, checks the total length and SHA-256 against the announced values, and
 * returns the bytes. Each accept call first sweeps out streams and completion records older than
 * the TTL. The pending map drops its oldest-inserted stream beyond maxStreams, and a record of
 * finished ids turns away late repeats.
 */
package gr.peldero.hellas.transport

import java.io.ByteArrayOutputStream
import java.util.Base64

/**
 * BOUNDED, INTEGRITY-VERIFIED reassembler: per-stream caps, TTL, pending-stream cap
 * (oldest stream evicted first), dedup of identical duplicates, conflict rejection.
 * A stream whose assembled bytes don't match the announced sha256 (or exceed
 * [maxTotal]) is rejected and its memory freed.
 */
class Reassembler(
    private val maxTotal: Int = Chunking.MAX_TOTAL,
    private val ttlMs: Long = Chunking.TTL_MS,
    private val maxStreams: Int = 16,
) {
    /**
     * Holds the announced count, size and hash, one slot per part, and the last-activity time that
     * the sweep compares against the TTL.
     */
    private class Acc(
        val n: Int, val size: Int, val sha: String,
        val parts: Array<String?>, var at: Long,
    ) {
        /**
         * Counts distinct filled slots; assembly starts when it reaches n.
         */
        var filled: Int = 0
    }

    sealed interface Result {
        data object Pending : Result
        class Done(val payload: ByteArray) : Result
        class Rejected(val reason: String) : Result
    }

    /**
     * Insertion order means that with the default of 16, putting a 17th stream evicts the one
     * started earliest, even if it is still active.
     */
    private val streams = object : LinkedHashMap<String, Acc>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Acc>?): Boolean =
            size > maxStreams
    }
    /**
     * Keys are finish times per id, capped at 32 entries.
     */
    private val completed = object : LinkedHashMap<String, Long>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?): Boolean =
            size > 32
    }

    @Synchronized
    fun pending(): Int = streams.size

    /** Accept one chunk part. Pure byte logic. */
    @Synchronized
    fun accept(
        id: String, i: Int, n: Int, size: Int, sha: String, data: String,
        now: Long = System.currentTimeMillis(),
    ): Result {
        sweep(now)
        if (id.isEmpty() || id.length > 128) return Result.Rejected("id")
        // A stream finished at 1000 and resent at 20000 with a 30000 TTL is rejected as done.
        completed[id]?.let { if (now - it <= ttlMs) return Result.Rejected("done") }
        if (n !in 1..Chunking.MAX_PARTS) return Result.Rejected("n")
        if (size !in 1..maxTotal) return Result.Rejected("size")
        if (i !in 0 until n) return Result.Rejected("i")
        if (data.isEmpty()) return Result.Rejected("data")
        // Decoding here only validates the part; the string is stored and decoded again at
        // assembly.
        val partBytes = runCatching { Base64.getDecoder().decode(data) }.getOrNull()
            ?: return Result.Rejected("b64")
        // The first part fixes n, size and sha, and any later disagreement discards everything
        // collected for that id.
        val acc = streams[id]?.also { existing ->
            if (existing.n != n || existing.size != size || existing.sha != sha) {
                streams.remove(id)
                return Result.Rejected("conflict")
            }
            existing.at = now
            // Identical duplicate: ignore; different duplicate: drop the stream.
            existing.parts[i]?.let { prev ->
                return if (prev == data) Result.Pending else {
                    streams.remove(id); Result.Rejected("dup-conflict")
                }
            }
        } ?: Acc(n, size, sha, arrayOfNulls(n), now).also { streams[id] = it }

        if (acc.parts[i] == null) {
            acc.parts[i] = data
            acc.filled += 1
        }
        if (acc.filled < acc.n) return Result.Pending

        // Assemble + integrity verify; ALWAYS free the slot.
        streams.remove(id)
        val out = ByteArrayOutputStream(acc.size)
        for (k in 0 until acc.n) {
            val part = acc.parts[k] ?: return Result.Rejected("gap")
            val b = runCatching { Base64.getDecoder().decode(part) }.getOrNull()
                ?: return Result.Rejected("b64")
            // Checked before each write, so parts whose decoded bytes overrun the cap stop early.
            if (out.size() + b.size > maxTotal) return Result.Rejected("size")
            out.write(b)
        }
        val bytes = out.toByteArray()
        // For example, a stream announcing 100 bytes whose parts decode to 98 fails here.
        if (bytes.size != acc.size) return Result.Rejected("size-mismatch")
        if (Chunking.sha256(bytes) != acc.sha) return Result.Rejected("integrity")
        completed[id] = now
        return Result.Done(bytes)
    }

    @Synchronized
    fun clear() {
        streams.clear(); completed.clear()
    }

    /**
     * Uses a strict comparison, so an entry exactly ttlMs old survives one more sweep.
     */
    private fun sweep(now: Long) {
        val it = streams.entries.iterator()
        while (it.hasNext()) if (now - it.next().value.at > ttlMs) it.remove()
        val c = completed.entries.iterator()
        while (c.hasNext()) if (now - c.next().value > ttlMs) c.remove()
    }
}
