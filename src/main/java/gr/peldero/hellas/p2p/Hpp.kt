/*
 * Builds and parses the JSON messages of a two-layer peer protocol: transport frames carry a
 * version marker `hpp`=1 and a kind `k`, while application messages carry a type `t`. L3 builders
 * return serialized strings, and L4 builders and the signalling wrappers return JSONObjects. The
 * matching parse functions map incoming text back onto the sealed Frame, L4 or Sig types and
 * return null for anything they reject. Message ids come from uuid7, which draws on one shared
 * SecureRandom. Parsing bounds sizes and id shapes before it builds any object.
 */
package gr.peldero.hellas.p2p

import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * HPP/1 protocol, two layers:
 *
 *  - L3: HELLO/ACK/ERR/PING/PONG/BYE frames plus `mls` frames tunnelling an opaque payload `m`.
 *  - L4: application plaintext messages, built by [text], [react], [fileMeta] and friends and parsed via [parseL4].
 */
object Hpp {
    const val LABEL = "hpp/1"
    /** Max base64 length of a profile avatar. */
    const val MAX_AVATAR_B64 = 24 * 1024
    /** Allowed timer values, in seconds; 0 = off. */
    val TIMER_CHOICES = listOf(0L, 300L, 3600L, 86400L, 604800L)
    /**
     * Byte cap on a declared file size: 25 MiB, that is 26,214,400; parseL4 rejects a file.meta
     * whose size is larger.
     */
    const val MAX_FILE = 25L * 1024 * 1024
    /**
     * Chunk size from which MAX_FILE_CHUNKS is derived.
     */
    const val FILE_CHUNK = 30_000
    /**
     * Ceiling division plus one: (26,214,400 + 29,999) / 30,000 = 874, plus 1 gives 875, so
     * file.meta accepts chunks 0..875 and file.chunk accepts indices 0..874.
     */
    val MAX_FILE_CHUNKS = ((MAX_FILE + FILE_CHUNK - 1) / FILE_CHUNK).toInt() + 1
    /** Upper bound of a voicemail's `dur`, in seconds. */
    const val VOICEMAIL_MAX_S = 120
    /**
     * parseL4 uses this to cap file.chunk data at MAX_PLAINTEXT + 8 = 49,160 characters.
     */
    const val MAX_PLAINTEXT = 48 * 1024
    /** Default byte cap for a frame passed to [parseFrame]. */
    const val MAX_FRAME = 64 * 1024
    /**
     * Capabilities advertised in every hello frame.
     */
    val CAPS = listOf("text", "receipt")

    /**
     * One shared generator supplies the random bits of every uuid7 id.
     */
    private val rnd = SecureRandom()

    /** UUIDv7 string: 48-bit millisecond timestamp followed by random bits. */
    fun uuid7(now: Long = System.currentTimeMillis()): String {
        // Starts with 16 random bytes; the next lines overwrite the timestamp bytes and the
        // version and variant bits.
        val b = ByteArray(16).also { rnd.nextBytes(it) }
        // Writes the low 48 bits of now big-endian into bytes 0..5: i=0 takes bits 40..47 and i=5
        // takes bits 0..7, and any higher bits of now are dropped.
        for (i in 0..5) b[i] = (now shr (8 * (5 - i))).toByte()
        b[6] = ((b[6].toInt() and 0x0f) or 0x70).toByte() // version 7
        b[8] = ((b[8].toInt() and 0x3f) or 0x80).toByte() // variant 10
        // Two lowercase hex digits per byte give 32 characters, which the next line splits
        // 8-4-4-4-12 with dashes into the 36-character form.
        val h = b.joinToString("") { "%02x".format(it) }
        return "${h.substring(0,8)}-${h.substring(8,12)}-${h.substring(12,16)}-${h.substring(16,20)}-${h.substring(20)}"
    }

    /**
     * Decoded L3 frames produced by parseFrame; Ping and Pong carry no fields, and no frame keeps
     * the `ts` that the builders send.
     */
    sealed interface Frame {
        data class Hello(val id: String, val dev: String, val num: String, val minv: Int, val maxv: Int, val caps: List<String>) : Frame
        data class Ack(val id: String, val ref: String, val st: String) : Frame
        data class Err(val id: String, val ref: String, val code: String, val msg: String) : Frame
        data class Mls(val id: String, val grp: String, val m: String) : Frame
        data object Ping : Frame
        data object Pong : Frame
        data class Bye(val reason: String) : Frame
    }

    /** Group signalling payloads for group `grp`, distinct from the L3 [Frame.Mls] frame. */
    sealed interface Sig {
        /** A Welcome payload `w`. */
        data class Welcome(val grp: String, val w: String) : Sig
        /** An MLS payload `m`. */
        data class Mls(val grp: String, val m: String) : Sig
    }

    /** Wrap a Welcome payload for group `grp`. */
    fun sigWelcome(grp: String, w: String) = JSONObject().put("v", 1).put("k", "welcome").put("grp", grp).put("w", w)
    /** Wrap an MLS payload for group `grp`. */
    fun sigMls(grp: String, m: String) = JSONObject().put("v", 1).put("k", "mls").put("grp", grp).put("m", m)

    /** Parse signalling JSON; null for unknown/invalid payloads. */
    fun parseSig(p: JSONObject?): Sig? {
        // The signalling version `v` must be exactly 1; a missing `v` reads as 0 and is rejected.
        if (p == null || p.optInt("v") != 1) return null
        // Both kinds need a non-empty group, and the payload field of the chosen kind must also be
        // non-empty.
        val grp = p.optString("grp").takeIf { it.isNotEmpty() } ?: return null
        return when (p.optString("k")) {
            "welcome" -> p.optString("w").takeIf { it.isNotEmpty() }?.let { Sig.Welcome(grp, it) }
            "mls" -> p.optString("m").takeIf { it.isNotEmpty() }?.let { Sig.Mls(grp, it) }
            else -> null
        }
    }

    /**
     * Common header of every L3 frame; parseFrame rejects any frame whose `hpp` is not 1.
     */
    private fun base(k: String) = JSONObject().put("hpp", 1).put("k", k)

    /**
     * The same `now` feeds the uuid7 id and `ts`, so the id's timestamp matches the frame; the
     * version range is fixed at 1..1, which versionOk accepts on the receiving side.
     */
    fun hello(dev: String, num: String, now: Long = System.currentTimeMillis()): String =
        base("hello").put("id", uuid7(now)).put("ts", now).put("dev", dev).put("num", num)
            .put("minv", 1).put("maxv", 1).put("caps", JSONArray(CAPS)).toString()

    /** L3 frame tunnelling an opaque payload `m` for group `grp` (`k=mls`). */
    fun mls(id: String, grp: String, m: String, now: Long = System.currentTimeMillis()): String =
        base("mls").put("id", id).put("ts", now).put("grp", grp).put("m", m).toString()

    /** Acknowledge frame `ref`; `st` is "dup" for a duplicate, else "ok". */
    fun ack(ref: String, dup: Boolean) =
        base("ack").put("id", uuid7()).put("ref", ref).put("st", if (dup) "dup" else "ok").toString()

    /**
     * Each error gets a fresh uuid7 id; `ref` names the frame being answered, and an empty msg is
     * still sent as a key.
     */
    fun err(ref: String, code: String, msg: String = "") =
        base("err").put("id", uuid7()).put("ref", ref).put("code", code).put("msg", msg).toString()

    /**
     * Ping, pong and bye carry no id or timestamp.
     */
    fun ping() = base("ping").toString()
    fun pong() = base("pong").toString()
    fun bye(reason: String) = base("bye").put("reason", reason).toString()

    /** Parse a raw L3 frame; oversized, non-JSON, wrong `hpp`, unknown `k` or missing fields ⇒ null. */
    fun parseFrame(text: String, maxBytes: Int = MAX_FRAME): Frame? {
        // Measures the UTF-8 byte length, not the character count, so text of multibyte characters
        // reaches the cap sooner.
        if (text.toByteArray().size > maxBytes) return null
        // Invalid JSON, including a top-level array, yields null instead of an exception.
        val j = runCatching { JSONObject(text) }.getOrNull() ?: return null
        if (j.optInt("hpp") != 1) return null
        return when (j.optString("k")) {
            "hello" -> {
                // A missing caps array gives an empty list.
                val caps = j.optJSONArray("caps")
                // Hello fields are not validated here: a missing id, dev or num becomes an empty
                // string and a missing version bound defaults to 1; versionOk checks the range
                // afterwards.
                Frame.Hello(
                    id = j.optString("id"),
                    dev = j.optString("dev"),
                    num = j.optString("num"),
                    minv = j.optInt("minv", 1),
                    maxv = j.optInt("maxv", 1),
                    caps = if (caps == null) emptyList() else (0 until caps.length()).map { caps.optString(it) },
                )
            }
            "ack" -> j.optString("ref").takeIf { it.isNotEmpty() }?.let { Frame.Ack(j.optString("id"), it, j.optString("st", "ok")) }
            "err" -> Frame.Err(j.optString("id"), j.optString("ref"), j.optString("code"), j.optString("msg"))
            "mls" -> {
                // An mls frame needs a non-empty id, group and payload; ack needs only a non-empty
                // ref, while err, hello and bye accept missing fields.
                val id = j.optString("id"); val grp = j.optString("grp"); val m = j.optString("m")
                if (id.isEmpty() || grp.isEmpty() || m.isEmpty()) null else Frame.Mls(id, grp, m)
            }
            "ping" -> Frame.Ping
            "pong" -> Frame.Pong
            "bye" -> Frame.Bye(j.optString("reason"))
            else -> null
        }
    }

    /**
     * True only if version 1 lies in the peer's range: minv=1,maxv=3 passes, minv=2,maxv=3 fails,
     * and minv greater than maxv gives an empty range and fails.
     */
    fun versionOk(h: Frame.Hello) = 1 in h.minv..h.maxv

    // ── L4 (application plaintext) ────────────────────────────

    sealed interface L4 {
        /**
         * Wire type tag; fixed per class, except in Rtc and Unknown, which keep the received
         * value.
         */
        val t: String
        data class Text(val mid: String, val ts: Long, val body: String, val reply: String?, val lp: LinkPreview? = null) : L4 { override val t = "text" }
        data class React(val mid: String, val to: String, val emoji: String, val on: Boolean) : L4 { override val t = "react" }
        data class Redact(val mid: String, val to: String) : L4 { override val t = "redact" }
        /** Replaces the body of message `to`. */
        data class Edit(val mid: String, val to: String, val body: String) : L4 { override val t = "edit" }
        data class Typing(val on: Boolean) : L4 { override val t = "typing" }
        data class Timer(val mid: String, val secs: Long) : L4 { override val t = "timer" }
        data class Profile(val mid: String, val status: String, val avatar: String?, val ver: Long) : L4 { override val t = "profile" }
        data class FileMeta(val mid: String, val name: String, val size: Long, val mime: String, val sha256: String, val chunks: Int, val voicemail: Boolean = false, val dur: Int = 0) : L4 { override val t = "file.meta" }
        data class FileChunk(val mid: String, val i: Int, val data: String) : L4 { override val t = "file.chunk" }
        data class FileDone(val mid: String) : L4 { override val t = "file.done" }
        data class Receipt(val mid: String, val to: List<String>, val st: String) : L4 { override val t = "receipt" }
        /** `rtc.*` and `call.ring` call signalling; the whole JSON object is kept. */
        data class Rtc(override val t: String, val cid: String, val json: JSONObject) : L4
        /** Any other non-empty L4 type. */
        data class Unknown(override val t: String) : L4
    }

    /**
     * Takes the caller's mid and always writes `reply`, as JSON null when absent, while `lp` is
     * left out entirely when null.
     */
    fun text(mid: String, body: String, reply: String? = null, ts: Long = System.currentTimeMillis(), lp: LinkPreview? = null): JSONObject =
        JSONObject().put("t", "text").put("mid", mid).put("ts", ts).put("body", body)
            .put("reply", reply ?: JSONObject.NULL)
            .also { if (lp != null) it.put("lp", lp.toJson()) }

    /**
     * This builder and the redact, edit, timer, profile and receipt builders each mint a fresh
     * uuid7 mid; `to` names the message acted on.
     */
    fun react(to: String, emoji: String, on: Boolean): JSONObject =
        JSONObject().put("t", "react").put("mid", uuid7()).put("to", to).put("emoji", emoji).put("on", on)

    fun redact(to: String): JSONObject =
        JSONObject().put("t", "redact").put("mid", uuid7()).put("to", to)

    fun edit(to: String, body: String): JSONObject =
        JSONObject().put("t", "edit").put("mid", uuid7()).put("to", to).put("body", body)

    /**
     * Typing carries no mid, so the mid check in parseL4 does not apply to it.
     */
    fun typing(on: Boolean): JSONObject =
        JSONObject().put("t", "typing").put("on", on)

    fun timer(secs: Long): JSONObject =
        JSONObject().put("t", "timer").put("mid", uuid7()).put("secs", secs)

    /**
     * A null avatar is written as JSON null, which parseL4 reads back as no avatar.
     */
    fun profile(status: String, avatar: String?, ver: Long): JSONObject =
        JSONObject().put("t", "profile").put("mid", uuid7()).put("status", status)
            .put("avatar", avatar ?: JSONObject.NULL).put("ver", ver)

    fun fileMeta(mid: String, name: String, size: Long, mime: String, sha256: String, chunks: Int, voicemail: Boolean = false, dur: Int = 0): JSONObject =
        JSONObject().put("t", "file.meta").put("mid", mid).put("name", name).put("size", size)
            .put("mime", mime).put("sha256", sha256).put("chunks", chunks)
            .apply {
                // kind and dur are written only for voicemail; dur is clamped to 0..120, so
                // dur=300 is sent as 120 and dur=-5 as 0.
                if (voicemail) {
                    put("kind", "voicemail")
                    put("dur", dur.coerceIn(0, VOICEMAIL_MAX_S))
                }
            }

    /**
     * Chunks reuse the mid of their file.meta; i is the chunk index.
     */
    fun fileChunk(mid: String, i: Int, data: String): JSONObject =
        JSONObject().put("t", "file.chunk").put("mid", mid).put("i", i).put("data", data)

    fun fileDone(mid: String): JSONObject =
        JSONObject().put("t", "file.done").put("mid", mid)

    /**
     * `to` is a list of message ids, sent as a JSON array.
     */
    fun receipt(to: List<String>, st: String): JSONObject =
        JSONObject().put("t", "receipt").put("mid", uuid7()).put("to", JSONArray(to)).put("st", st)

    /**
     * Exactly 64 lowercase hex characters; an uppercase digest is rejected.
     */
    private val SHA_RE = Regex("^[0-9a-f]{64}$")
    // Allowed shape of message ids.
    private val ID_RE = Regex("^[A-Za-z0-9#_-]{1,80}$")

    /**
     * Parse one L4 message. Unknown non-empty `t` ⇒ [L4.Unknown]; malformed/missing required fields ⇒ null.
     * `mid` and a string `to` must match [ID_RE].
     */
    fun parseL4(text: String?): L4? {
        if (text == null) return null
        val j = runCatching { JSONObject(text) }.getOrNull() ?: return null
        val t = j.optString("t")
        // Applies to every type: a present mid must match ID_RE, so an id with a space or over 80
        // characters rejects the whole message.
        if (j.has("mid") && !ID_RE.matches(j.optString("mid"))) return null
        // Only a string `to` is checked; the array `to` of a receipt passes without an ID_RE check
        // on its entries.
        if (j.opt("to") is String && !ID_RE.matches(j.optString("to"))) return null
        if (t == "text") {
            val mid = j.optString("mid"); if (mid.isEmpty()) return null
            val body = j.optString("body")
            // A link preview is kept only when its url equals LinkPreview.firstUrl of the body;
            // otherwise the text is accepted without it.
            val lp = LinkPreview.parse(j.optJSONObject("lp"))?.takeIf { it.url == LinkPreview.firstUrl(body) }
            // reply is kept only when present, not JSON null, non-empty and matching ID_RE;
            // otherwise the message is still accepted with no reply. A missing ts reads as 0.
            return L4.Text(mid, j.optLong("ts"), body, if (j.has("reply") && !j.isNull("reply")) j.optString("reply").takeIf { it.isNotEmpty() && ID_RE.matches(it) } else null, lp)
        }
        if (t == "receipt") {
            val to = j.optJSONArray("to") ?: return null
            // Receipts require the `to` array but not a mid or status; missing ones become empty
            // strings.
            return L4.Receipt(j.optString("mid"), (0 until to.length()).map { to.optString(it) }, j.optString("st"))
        }
        if (t == "react") {
            val mid = j.optString("mid"); val toId = j.optString("to"); val emoji = j.optString("emoji")
            // Besides the 80-character limit of ID_RE, `to` is capped at 64 here and the emoji at
            // 16 UTF-16 units; a missing `on` defaults to true.
            if (mid.isEmpty() || toId.isEmpty() || toId.length > 64 || emoji.isEmpty() || emoji.length > 16) return null
            return L4.React(mid, toId, emoji, j.optBoolean("on", true))
        }
        if (t == "redact") {
            val mid = j.optString("mid"); val toId = j.optString("to")
            if (mid.isEmpty() || toId.isEmpty() || toId.length > 64) return null
            return L4.Redact(mid, toId)
        }
        if (t == "edit") {
            val mid = j.optString("mid"); val toId = j.optString("to"); val body = j.optString("body")
            // An edit whose body is empty or only whitespace is rejected.
            if (mid.isEmpty() || toId.isEmpty() || toId.length > 64 || body.isBlank()) return null
            return L4.Edit(mid, toId, body)
        }
        // Missing `on` defaults to true.
        if (t == "typing") return L4.Typing(j.optBoolean("on", true))
        if (t == "timer") {
            // A missing secs defaults to -1, which is not in TIMER_CHOICES; only the listed values
            // pass, so 60 is rejected.
            val mid = j.optString("mid"); val secs = j.optLong("secs", -1)
            if (mid.isEmpty() || secs !in TIMER_CHOICES) return null
            return L4.Timer(mid, secs)
        }
        if (t == "profile") {
            val mid = j.optString("mid"); if (mid.isEmpty()) return null
            // Both JSON null and an empty string mean no avatar.
            val av = if (j.isNull("avatar")) null else j.optString("avatar").takeIf { it.isNotEmpty() }
            // An oversized or non-base64 avatar drops the whole message.
            if (av != null && (av.length > MAX_AVATAR_B64 || !av.matches(Regex("^[A-Za-z0-9+/=]+$")))) return null
            // Status is cut to its first 140 characters rather than rejected; a missing ver reads
            // as 0.
            return L4.Profile(mid, j.optString("status").take(140), av, j.optLong("ver"))
        }
        if (t == "file.meta") {
            val mid = j.optString("mid"); val name = j.optString("name")
            val size = j.optLong("size", -1); val chunks = j.optInt("chunks", -1); val sha = j.optString("sha256")
            // mid is limited to 64 characters here, below the 80 that ID_RE allows.
            if (mid.isEmpty() || mid.length > 64) return null
            // Name must be 1..255 characters; size 0..26,214,400 and chunks 0..875 are both
            // inclusive, so an empty file with 0 chunks passes.
            if (name.isEmpty() || name.length > 255 || size !in 0..MAX_FILE || chunks !in 0..MAX_FILE_CHUNKS) return null
            if (!SHA_RE.matches(sha)) return null
            // MIME is truncated to 100 characters, and the audio/ check below tests the truncated
            // value.
            val mime = j.optString("mime").take(100)
            // `kind` is peer-controlled: voicemail only with an audio/* MIME, and `dur` is clamped.
            val voicemail = j.optString("kind") == "voicemail" && mime.startsWith("audio/")
            // Replace path separators in the name.
            return L4.FileMeta(mid, name.replace('/', '_').replace('\\', '_'), size, mime, sha, chunks, voicemail, if (voicemail) j.optInt("dur", 0).coerceIn(0, VOICEMAIL_MAX_S) else 0)
        }
        if (t == "file.chunk") {
            val mid = j.optString("mid"); val i = j.optInt("i", -1); val data = j.optString("data")
            // Index must be 0..874, one below the largest chunk count that file.meta accepts.
            if (mid.isEmpty() || i !in 0 until MAX_FILE_CHUNKS) return null
            // Data must be 1..49,160 characters.
            if (data.isEmpty() || data.length > MAX_PLAINTEXT + 8) return null
            return L4.FileChunk(mid, i, data)
        }
        // A file.done needs only a mid.
        if (t == "file.done") { val mid = j.optString("mid"); return if (mid.isEmpty()) null else L4.FileDone(mid) }
        if (t.startsWith("rtc.") || t == "call.ring") {
            // Only `cid` is checked here.
            val cid = j.optString("cid"); if (cid.isEmpty()) return null
            // The JSONObject is passed on as parsed, so its fields other than cid and mid reach
            // the caller unchecked.
            return L4.Rtc(t, cid, j)
        }
        // Reached only after every known type: an object without `t` yields null, and any other
        // tag becomes Unknown rather than null.
        if (t.isEmpty()) return null
        return L4.Unknown(t)
    }

    /** Only call signalling ([L4.Rtc]: `rtc.*` and `call.ring`) is allowed over WSS. */
    fun allowedOverWss(l4: L4): Boolean = l4 is L4.Rtc
}
