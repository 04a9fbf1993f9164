/*
 * Decodes a received JSON signal envelope into a P2PSignal, mapping its wire tag `t` to one of the
 * P2PSignaling kind constants. A batch of candidates arrives as an array under `c` and comes back
 * as a single signal for the first candidate, with the others in its `extra`.
 */
package gr.peldero.hellas.net

import org.json.JSONObject

/** A peer→peer call signal. */
data class P2PSignal(
    val kind: String,
    val call: String,
    val sdp: String,
    val candidate: String,
    val sdpMid: String,
    val sdpMLineIndex: Int,
    val reason: String = "",
    val gen: Int = 0,
    val extra: List<P2PSignal> = emptyList(),
) {
    companion object {
        fun parse(c: JSONObject): P2PSignal {
            // An unrecognised or missing `t` yields an empty kind rather than an error.
            val k = when (c.optString("t")) {
                "call.ring" -> P2PSignaling.KIND_RING
                "rtc.offer" -> P2PSignaling.KIND_OFFER
                "rtc.answer" -> P2PSignaling.KIND_ANSWER
                "rtc.ice" -> P2PSignaling.KIND_ICE
                "rtc.bye" -> P2PSignaling.KIND_BYE
                "rtc.progress" -> P2PSignaling.KIND_PROGRESS
                "rtc.restart" -> P2PSignaling.KIND_RESTART
                "rtc.punch" -> P2PSignaling.KIND_PUNCH
                else -> ""
            }
            // Base signal; reason falls back to `stage` only when that is one of STAGES, so stage
            // "ringing" with no reason gives "ringing", while stage "busy" gives "".
            val sig = P2PSignal(
                kind = k,
                call = c.optString("cid"),
                sdp = c.optString("sdp"),
                candidate = "",
                sdpMid = "0",
                sdpMLineIndex = 0,
                reason = c.optString("reason").ifEmpty { c.optString("stage").takeIf { it in P2PSignaling.STAGES }.orEmpty() },
                gen = c.optInt("g", 0),
            )
            val ca = c.optJSONArray("c")
            if (ca == null) return sig
            val all = ArrayList<P2PSignal>()
            for (a in 0 until ca.length()) {
                // Non-object entries are skipped, so an array holding only those returns the bare
                // base signal.
                val o = ca.optJSONObject(a) ?: continue
                // Each candidate copies kind, cid and gen from the base; a missing sdpMid becomes
                // "0" and a missing index 0.
                all.add(sig.copy(candidate = o.optString("candidate"), sdpMid = o.optString("sdpMid", "0"), sdpMLineIndex = o.optInt("sdpMLineIndex", 0)))
            }
            // The first candidate carries the rest in `extra`.
            return if (all.isEmpty()) sig else all.first().copy(extra = all.drop(1))
        }
    }
}
