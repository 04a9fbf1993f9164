package gr.peldero.hellas.transport

import org.json.JSONObject

/**
 * Pure ship ↔ receipt contract. No Encrypt/Android types →
 * host-JVM testable.
 */
object SigAck {
    const val KIND = "ack"
    enum class St { OK, DUP, FAIL }
    enum class Outcome { DELIVERED, REKEY }

    data class Ack(val id: String, val group: String, val st: St, val raw: String)

    /** stamp a message id onto a copy of an outgoing envelope. */
    fun withId(p: JSONObject, id: String): JSONObject = JSONObject(p.toString()).put("id", id)

    /** the message id carried by an envelope, "" if none or longer than 128 chars. */
    fun idOf(p: JSONObject?): String = p?.optString("id")?.takeIf { it.isNotEmpty() && it.length <= 128 } ?: ""

    /** the receipt returned for a decoded envelope. */
    fun reply(id: String, group: String, st: St = St.OK): JSONObject =
        JSONObject().put("v", 1).put("k", KIND).put("id", id).put("grp", group)
            .put("st", when (st) { St.OK -> "ok"; St.DUP -> "dup"; St.FAIL -> "fail" })

    /** did the ack report the envelope applied (not decrypt-failed)? */
    fun applied(st: St): Boolean = st != St.FAIL

    /** parse a wire envelope as an ack, or null (version/kind/id gate). */
    fun parse(p: JSONObject?): Ack? {
        // Anything not a v1 "ack" envelope is rejected; a missing v reads as 0.
        if (p == null || p.optInt("v") != 1 || p.optString("k") != KIND) return null
        // An empty or missing id rejects the whole ack.
        val id = p.optString("id").ifEmpty { return null }
        // A missing or unknown st counts as OK, so only an explicit "fail" leads to REKEY.
        val st = when (p.optString("st")) { "dup" -> St.DUP; "fail" -> St.FAIL; else -> St.OK }
        // raw keeps the st text as received, even when it defaulted to OK; grp is "" when absent.
        return Ack(id, p.optString("grp"), st, p.optString("st"))
    }

    /** The ship outcome an ack resolves to: a decrypt-failed (FAIL) ack
     *  means REKEY; a usable ack (OK/DUP) is DELIVERED. */
    fun outcome(st: St): Outcome = if (st == St.FAIL) Outcome.REKEY else Outcome.DELIVERED
}
