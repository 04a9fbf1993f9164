package gr.peldero.hellas.transport

import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject

/**
 * HPP chunked transport.
 *
 * This object only SPLITS payloads into base64 parts and produces the carrier frames;
 * the stateful REASSEMBLER (bounded, sha-verified, dedup, TTL) is [Reassembler].
 */
object Chunking {

    /** Start of every L2 chunk frame. */
    const val L2_PREFIX = "{\"hpp\":1,\"k\":\"chunk\""

    /** Frames above this many inner bytes are reshipped chunked. */
    const val THRESHOLD = 12 * 1024 // 12 KB

    /** Largest reassembled message accepted. */
    const val MAX_TOTAL = 256 * 1024

    /** Max parts accepted in one stream (bounds per-stream memory). */
    const val MAX_PARTS = 64

    /** Defensive upper bound for one part body. */
    const val MAX_PART_BYTES = 12 * 1024

    /** Pending stream TTL (lost parts expire, memory freed). */
    const val TTL_MS = 30_000L

    /**
     * One payload slice: i is the zero-based index, n the part count, size and sha describe the
     * whole payload, and data is the slice in base64.
     */
    data class Part(val i: Int, val n: Int, val size: Int, val sha: String, val data: String)

    /**
     * Lowercase hex, 64 characters; Reassembler compares this string exactly.
     */
    fun sha256(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /**
     * Strictly greater, so a payload of exactly threshold bytes is not chunked.
     */
    fun needsChunk(payload: ByteArray, threshold: Int = THRESHOLD): Boolean =
        payload.size > threshold

    /** Split [payload] into raw Parts (no carrier envelope). */
    fun split(payload: ByteArray, maxPart: Int = THRESHOLD): List<Part> {
        require(payload.isNotEmpty()) { "empty" }
        require(payload.size <= MAX_TOTAL) { "too big" }
        val sha = sha256(payload)
        val parts = mutableListOf<Part>()
        var off = 0
        while (off < payload.size) {
            // The last part takes the remainder: a 30 KB payload with 12 KB parts yields 12, 12
            // and 6 KB.
            val end = minOf(off + maxPart, payload.size)
            parts += Part(
                i = parts.size, n = 0, size = payload.size, sha = sha,
                data = Base64.getEncoder().encodeToString(payload.copyOfRange(off, end)),
            )
            off = end
        }
        // With the defaults, 256 KB gives at most 22 parts, so this only trips when maxPart is
        // under 4 KB.
        require(parts.size <= MAX_PARTS) { "too many parts" }
        // The count is known only after the loop, so n is filled in afterwards.
        return parts.map { it.copy(n = parts.size) }
    }

    /** L2 frame carrying one part. */
    fun l2Frame(id: String, p: Part, ts: Long = System.currentTimeMillis()): String =
        JSONObject()
            .put("hpp", 1).put("k", "chunk")
            .put("id", id).put("ts", ts)
            .put("i", p.i).put("n", p.n).put("sz", p.size)
            .put("sha", p.sha).put("d", p.data)
            .toString()

    /** v1 envelope carrying one part over WSS. */
    fun wssPayload(id: String, p: Part): JSONObject =
        JSONObject()
            .put("v", 1).put("k", "chunk")
            .put("id", id).put("i", p.i).put("n", p.n)
            .put("sz", p.size).put("sha", p.sha).put("d", p.data)

    /** True for a v1 chunk envelope. */
    fun isChunkPayload(p: JSONObject?): Boolean =
        p != null && p.optInt("v") == 1 && p.optString("k") == "chunk"

    /** True for text that starts like an L2 chunk frame. */
    fun isChunkFrame(text: String): Boolean =
        text.length > 20 && text.startsWith(L2_PREFIX)
}
