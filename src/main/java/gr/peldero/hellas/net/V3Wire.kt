package gr.peldero.hellas.net

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * V3 frame builder and parser: builds outbound frames as JSON strings and
 * reads inbound frames back via `optString`/`optBoolean`. Pure: no I/O, no
 * state.
 */
object V3Wire {

    // ---- limits ----------------------------------------------------------
    const val AUTH_TIMEOUT_MS = 10_000L
    /**
     * Clamps cid in sig and ring. A 36-character UUID from cid() fits, so only caller-supplied ids
     * longer than 64 are cut.
     */
    const val MAX_CID = 64
    /**
     * Also clamps device_id in hello and perms. take counts characters, not bytes.
     */
    const val MAX_TO = 64
    const val MAX_P = 60_000

    /** Signaling types a `sig` frame may carry; anything else is sanitised to "ice". */
    val SIG_TYPES: Set<String> = setOf("offer", "answer", "ice", "bye")

    // ---- outbound frame builders ----------------------------------------

    /** A fresh correlation id (random UUID, hyphenated form). */
    fun cid(): String = UUID.randomUUID().toString()

    /**
     * `hello`: the first frame of every connection. `app_vc`/`app_vn` are
     * sent only when [appVc] is positive; `os` and `perms` are omitted when
     * empty.
     */
    fun hello(
        token: String,
        deviceId: String,
        appVc: Long = 0L,
        appVn: String = "",
        os: String = "",
        perms: String = "",
    ): String = JSONObject()
        .put("op", "hello")
        .put("token", token)
        .put("device_id", deviceId.take(MAX_TO))
        .apply {
            // With the default appVc of 0, or any negative value, neither app field is sent.
            if (appVc > 0) {
                put("app_vc", appVc)
                // app_vn is sent even when empty, as long as appVc is positive, and is cut to 24
                // characters.
                put("app_vn", appVn.take(24))
            }
            // Empty values are left out rather than sent as "". os is cut to 48 characters.
            if (os.isNotEmpty()) put("os", os.take(48))
            if (perms.isNotEmpty()) put("perms", perms.take(MAX_TO))
        }
        .toString()

    /**
     * Signaling type for an HPP frame by its kind `k`: "welcome" is an offer,
     * anything else (including a missing frame) is "ice".
     */
    fun sigTypeForHpp(p: JSONObject?): String = when (p?.optString("k")) {
        "welcome" -> "offer"
        "ack" -> "ice"
        else -> "ice"
    }

    /** Signaling type for an inner event type; unknown types are "ice". */
    fun sigTypeForL4(t: String): String = when (t) {
        "rtc.offer" -> "offer"
        "rtc.answer" -> "answer"
        "rtc.bye" -> "bye"
        "call.ring" -> "offer"      // a ring is carried as an offer
        else -> "ice"
    }

    /** Maps anything outside SIG_TYPES (or null) to "ice". */
    fun sanitizeT(t: String?): String = if (t != null && t in SIG_TYPES) t else "ice"

    /** `sig`: carry the opaque payload [p] to [to]; `to` and `cid` are clamped. */
    fun sig(to: String, cid: String, t: String, p: Any): String = JSONObject()
        .put("op", "sig")
        .put("to", to.take(MAX_TO))
        .put("cid", cid.take(MAX_CID))
        .put("t", sanitizeT(t))
        .put("p", p)
        .toString()

    /** `ring`: ask the server to wake [to]; always carries `wake:true`. */
    fun ring(to: String, cid: String, video: Boolean): String = JSONObject()
        .put("op", "ring")
        .put("to", to.take(MAX_TO))
        .put("cid", cid.take(MAX_CID))
        .put("video", video)
        .put("wake", true)
        .toString()

    /** UTF-8 byte length of [p] (its `toString()` unless it is a String); 0 for null. */
    fun pBytes(p: Any?): Int = if (p == null) 0 else (p as? String)?.toByteArray(Charsets.UTF_8)?.size
        ?: p.toString().toByteArray(Charsets.UTF_8).size

    /** `ping` keepalive. */
    fun ping(): String = JSONObject().put("op", "ping").toString()

    /** `push`: wake [to]. kind is "call", anything else is sent as "msg". */
    fun push(to: String, kind: String): String = JSONObject()
        .put("op", "push")
        .put("to", to)
        .put("kind", if (kind == "call") "call" else "msg")
        .toString()

    /** `presence.sub`: subscribe to presence for up to 100 numbers (distinct, trimmed, blanks dropped). */
    fun presenceSub(numbers: Collection<String>): String = JSONObject()
        .put("op", "presence.sub")
        .put("numbers", JSONArray(numbers.map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(100)))
        .toString()

    // ---- inbound frame types --------------------------------------------

    /** Handshake reply: the verified [number], [deviceId] and currently online peers. */
    data class Ready(val number: String, val deviceId: String, val onlinePeers: List<String>)

    /** A `sent`/`offline` ack; `op` is `"sent"` or `"offline"`. */
    data class Relay(val op: String, val cid: String, val to: String) {
        /** True for a `sent` ack. */
        val delivered: Boolean get() = op == "sent"
    }

    /** An `error` frame with its code and correlation id. */
    data class Err(val code: String, val cid: String)

    /** A `presence` frame: whether [number] is online and its devices. */
    data class Presence(val number: String, val online: Boolean, val devices: List<String>)

    /** `push` ack. */
    data class Push(val ok: Boolean, val kind: String)

    /** Parse `ready` → [Ready]; null if `op` isn't "ready". Empty peer entries are dropped. */
    fun ready(m: JSONObject): Ready? {
        /**
         * optString gives "" for a missing op, so a frame without op returns null.
         */
        if (m.optString("op") != "ready") return null
        /**
         * A missing or non-array online_peers gives an empty list.
         */
        val peers = m.optJSONArray("online_peers")?.let { a ->
            (0 until a.length()).mapNotNull { a.optString(it).takeIf(String::isNotEmpty) }
        } ?: emptyList()
        /**
         * A missing number or device_id becomes "" and is not checked here.
         */
        return Ready(
            number = m.optString("number"),
            deviceId = m.optString("device_id"),
            onlinePeers = peers,
        )
    }

    /** Parse a `sent`/`offline` frame → [Relay], or null if `op` isn't one. */
    fun relay(m: JSONObject): Relay? = when (m.optString("op")) {
        "sent", "offline" -> Relay(m.optString("op"), m.optString("cid"), m.optString("to"))
        else -> null
    }

    /** Parse an `error` → [Err], or null if not an error frame. */
    fun error(m: JSONObject): Err? =
        if (m.optString("op") == "error") Err(m.optString("code"), m.optString("cid")) else null

    /** Parse `presence` → [Presence], or null if not a presence frame. */
    fun presence(m: JSONObject): Presence? = if (m.optString("op") == "presence") Presence(
        number = m.optString("number"),
        online = m.optBoolean("online"),
        devices = m.optJSONArray("devices")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
    ) else null

    /** Parse `push` ack → [Push], or null if not a push frame. */
    fun push(m: JSONObject): Push? =
        if (m.optString("op") == "push") Push(m.optBoolean("ok"), m.optString("kind")) else null

    // ---- credential surface ----------------------------------------------

    /** Claim request body: up to 100 trimmed, non-blank, distinct numbers. */
    fun claimBody(numbers: Collection<String>): JSONObject =
        JSONObject().put("numbers", JSONArray(numbers.map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(100)))

    /**
     * Parse the `packages` map → number → [Claimed], keeping key order. A
     * device without `device_id` is skipped; a missing credential becomes ""
     * and a missing or empty package null. Absent map → empty.
     */
    fun parseClaim(j: JSONObject): Map<String, List<Claimed>> {
        // A missing or non-object packages value gives an empty map.
        val o = j.optJSONObject("packages") ?: return emptyMap()
        val out = LinkedHashMap<String, List<Claimed>>()
        // The LinkedHashMap keeps the order in which keys() yields the numbers.
        for (number in o.keys()) {
            // A number whose value is not an array is dropped from the result entirely.
            val arr = o.optJSONArray(number) ?: continue
            val devices = ArrayList<Claimed>()
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped.
                val d = arr.optJSONObject(i) ?: continue
                val id = d.optString("device_id")
                // A missing or empty device_id skips only that device, not the whole number.
                if (id.isEmpty()) continue
                // isNull is checked first so an explicit JSON null becomes "" or null rather than
                // optString's text "null"; isNull is also true for an absent key.
                devices.add(
                    Claimed(
                        id,
                        if (d.isNull("credential")) "" else d.optString("credential"),
                        if (d.isNull("package")) null else d.optString("package").ifEmpty { null },
                    )
                )
            }
            // An array with no usable devices still gives the number an entry, mapped to an empty
            // list.
            out[number] = devices
        }
        return out
    }

    /** Credential publish body. */
    fun credentialBody(credB64: String): JSONObject = JSONObject().put("credential", credB64)

    /** Package upload body. */
    fun packagesBody(kps: List<String>): JSONObject = JSONObject().put("packages", JSONArray(kps))

    /** Key count: `count` if present, otherwise `available`. */
    fun keyCount(j: JSONObject): Int = if (j.has("count")) j.optInt("count") else j.optInt("available")
}
