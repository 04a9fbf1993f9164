/*
 * Builds outgoing call-signal JSON envelopes, each tagged with `t` and addressed by the call id
 * `cid`. The tags are the same ones P2PSignal.parse maps back to the KIND_* constants, and the
 * STAGE_* values are the stages a progress envelope carries.
 */
package gr.peldero.hellas.net

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Peer→peer call signal envelopes, addressed by `cid`. */
object P2PSignaling {
    const val KIND_RING = "ring"
    const val KIND_OFFER = "offer"
    const val KIND_ANSWER = "answer"
    const val KIND_ICE = "ice"
    const val KIND_BYE = "bye"
    const val KIND_PROGRESS = "progress" // delivered | ringing | answering
    const val KIND_PUNCH = "punch"
    const val KIND_RESTART = "restart"
    const val STAGE_DELIVERED = "delivered"
    const val STAGE_RINGING = "ringing"
    const val STAGE_ANSWERING = "answering"
    /**
     * Parse accepts a `stage` as a reason only if it appears in this list.
     */
    val STAGES = listOf(STAGE_DELIVERED, STAGE_RINGING, STAGE_ANSWERING)

    /**
     * The offer also carries `purpose` "call" and the `video` flag alongside the sdp.
     */
    fun offer(sdp: String, cid: String, video: Boolean): JSONObject = JSONObject()
        .put("t", "rtc.offer").put("cid", cid).put("purpose", "call").put("video", video).put("sdp", sdp)

    @Throws(JSONException::class)
    fun answer(sdp: String, cid: String): JSONObject = JSONObject()
        .put("t", "rtc.answer").put("cid", cid).put("sdp", sdp)

    /** Trickle candidates batched into one envelope of the `{candidate,sdpMid,sdpMLineIndex}` array. */
    fun ices(cands: List<Triple<String, String, Int>>, cid: String): JSONObject {
        val a = JSONArray()
        // Each triple is (candidate, sdpMid, sdpMLineIndex), written under the key names parse
        // reads back.
        for ((cand, mid, idx) in cands) a.put(JSONObject().put("candidate", cand).put("sdpMid", mid).put("sdpMLineIndex", idx))
        return JSONObject().put("t", "rtc.ice").put("cid", cid).put("c", a)
    }

    /**
     * The reason defaults to "hangup"; parse reads it back into P2PSignal.reason.
     */
    @Throws(JSONException::class)
    fun bye(cid: String, reason: String = "hangup"): JSONObject = JSONObject()
        .put("t", "rtc.bye").put("cid", cid).put("reason", reason)

    /** Call progress notification carrying one of [STAGES]. */
    fun progress(cid: String, stage: String): JSONObject = JSONObject()
        .put("t", "rtc.progress").put("cid", cid).put("stage", stage)

    /** Call start. */
    @Throws(JSONException::class)
    fun ring(cid: String, video: Boolean): JSONObject = JSONObject()
        .put("t", "call.ring").put("cid", cid).put("video", video)
}
