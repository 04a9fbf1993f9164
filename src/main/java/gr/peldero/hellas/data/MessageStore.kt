/*
 * Keeps each peer's chat history and per-peer settings (names, drafts, pins, mutes, timers,
 * profiles, read marks) in in-memory maps guarded by the object's monitor, and writes them to or
 * reads them from one JSON document. Incoming messages go through addIncoming, which checks a
 * global mid-to-time map before add inserts them into that peer's list, kept sorted by ts and
 * capped at MAX_PER_CONV. Outgoing delivery state only advances through setState. Expiry is driven
 * from outside with nextExpiry and sweepExpired. conversations builds the list view, and move
 * rewrites the manual order from that same view. loadJson clears every map before reading, so
 * anything stored earlier is discarded.
 */
package gr.peldero.hellas.data

import gr.peldero.hellas.p2p.LinkPreview
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Local conversation store with JSON persistence. All access is
 * synchronized on `this`.
 */
class MessageStore {

    /** Disappearing-message timer per peer, in seconds; 0 = off. */
    fun timer(peer: String): Long = synchronized(this) { timers[peer] ?: 0L }
    /**
     * A zero or negative value removes the entry, so timer then reports 0 (off) again.
     */
    fun setTimer(peer: String, secs: Long): Unit = synchronized(this) {
        if (secs <= 0) timers.remove(peer) else timers[peer] = secs
    }
    fun isSecure(peer: String): Boolean = synchronized(this) { peer in secure }
    fun setSecure(peer: String, on: Boolean): Unit = synchronized(this) {
        if (on) secure.add(peer) else secure.remove(peer)
    }

    /** Remote profiles (status/avatar) + per-peer version last sent. */
    fun profile(peer: String): PeerProfile? = synchronized(this) { profiles[peer] }
    fun setProfile(peer: String, p: PeerProfile) = synchronized(this) { profiles[peer] = p }
    fun profilesSnapshot(): Map<String, PeerProfile> = synchronized(this) { HashMap(profiles) }
    /**
     * Returns 0 for a peer never sent a profile, so any positive version compares as newer.
     */
    fun profileSentVer(peer: String): Long = synchronized(this) { profileSent[peer] ?: 0L }
    fun setProfileSent(peer: String, v: Long) = synchronized(this) { profileSent[peer] = v }

    /** All peers that have a conversation. */
    fun peers(): List<String> = synchronized(this) { convs.keys.toList() }

    /** Own text messages still queued (no file, not deleted). */
    fun queuedTexts(): List<ChatMsg> = synchronized(this) {
        // Walks all conversations in peer insertion order; outgoing file messages and deleted ones
        // are left out even while QUEUED.
        convs.values.flatten()
            .filter { it.mine && it.state == MsgState.QUEUED && it.file == null && !it.deleted }
    }

    /** Removes expired messages. Returns whether anything was removed and
     * the mids of removed file messages. */
    fun sweepExpired(now: Long): Pair<Boolean, List<String>> = synchronized(this) {
        // (bool, removed fileMids)
        val gone = mutableListOf<String>(); var changed = false
        // A message expires when exp is in 1..now, so exp 0 never expires; with now=1000, exp 1000
        // is removed but exp 1001 stays. Removal uses the iterator so the list can shrink during
        // the loop. Only file messages contribute their mid to the returned list, letting the
        // caller clean up their files.
        for ((_, list) in convs) {
            val it = list.iterator()
            while (it.hasNext()) { val m = it.next()
                if (m.exp in 1..now) { if (m.file != null) gone += m.mid; it.remove(); changed = true } }
        }
        changed to gone
    }
    /**
     * Returns the earliest positive exp across all conversations, or 0 when nothing is set to
     * expire, which tells the caller no sweep is due.
     */
    fun nextExpiry(): Long = synchronized(this) {
        convs.values.asSequence().flatten().map { it.exp }.filter { it > 0 }.minOrNull() ?: 0L
    }

    /** Merge another store in — union conversations by message id, add
     * unknown names without overwriting existing ones.
     * Returns the count of messages newly added. */
    fun mergeFrom(other: MessageStore): Int = synchronized(this) {
        // Messages are matched by mid only within the same peer. Existing local copies win, and
        // imported file messages get ok=false. Names are added only for peers without one;
        // userNames is not touched, so imported names count as non-user names.
        var added = 0
        for ((peer, msgs) in other.convs) {
            val mine = convs.getOrPut(peer) { mutableListOf() }
            for (m in msgs) if (mine.none { it.mid == m.mid }) {
                // Imported file transfers are marked not ok.
                mine.add(m.copy(file = m.file?.copy(ok = false))); added++
            }
            if (mine.size > 1) mine.sortBy { it.ts }
        }
        for ((p, n) in other.names) names.putIfAbsent(p, n)
        added
    }

    /** Find one message by id in any conversation. */
    fun findAny(mid: String): ChatMsg? = synchronized(this) {
        // Searches conversations in peer insertion order and returns the first match, so a mid
        // present under two peers resolves to the earlier peer.
        convs.values.firstNotNullOfOrNull { l -> l.find { it.mid == mid } }
    }
    fun find(peer: String, mid: String): ChatMsg? =
        synchronized(this) { convs[peer]?.firstOrNull { it.mid == mid } }

    /** Copy-patch then replace one message in place. Returns true if changed. */
    fun update(peer: String, mid: String, f: (ChatMsg) -> ChatMsg?): Boolean = synchronized(this) {
        val l = convs[peer] ?: return false
        val i = l.indexOfFirst { it.mid == mid }
        if (i < 0) return false
        val n = f(l[i]) ?: return false
        if (n == l[i]) false else { l[i] = n; true }
    }

    fun remove(peer: String, mid: String): Boolean = synchronized(this) {
        // False both for an unknown peer and when no message carried that mid.
        convs[peer]?.removeAll { it.mid == mid } ?: false
    }

    /**
     * Empties the message list but keeps the peer key, so the conversation still appears in
     * peers() and conversations().
     */
    fun clear(peer: String): Unit = synchronized(this) { convs[peer]?.clear() }

    /** Drop a whole conversation with its draft, pin and manual order entry. */
    fun removeConversation(peer: String): Unit = synchronized(this) {
        // Names, mute, timer, secure flag and profile for the peer are kept.
        convs.remove(peer); drafts.remove(peer); pinned.remove(peer); order.remove(peer)
    }

    // ── drafts / pins / stars ──────────────────────────────────────────
    fun draft(peer: String): String = synchronized(this) { drafts[peer] ?: "" }
    fun setDraft(peer: String, text: String): Unit = synchronized(this) {
        // Blank text counts as no draft, so whitespace-only drafts are dropped instead of stored.
        if (text.isBlank()) drafts.remove(peer) else drafts[peer] = text
    }
    fun isPinned(peer: String) = synchronized(this) { peer in pinned }
    fun setPinned(peer: String, on: Boolean): Unit = synchronized(this) {
        if (on) pinned.add(peer) else pinned.remove(peer)
    }
    fun isMuted(peer: String) = synchronized(this) { peer in muted }
    fun setMuted(peer: String, on: Boolean): Unit = synchronized(this) {
        if (on) muted.add(peer) else muted.remove(peer)
    }

    fun starred(): List<ChatMsg> = synchronized(this) {
        // Spans all conversations, newest first.
        convs.values.flatten().filter { it.starred }.sortedByDescending { it.ts }
    }
    // ── dedup (mid, 30d) ───────────────────────────────────────────────
    fun seenMid(mid: String): Boolean = synchronized(this) { mid in seen }

    /**
     * Deduplication is global across peers and keyed by mid; the time stored here is what
     * pruneSeen later ages out. The result is true once the mid is newly recorded, even if add
     * then finds the same mid already in that conversation and skips it.
     */
    fun addIncoming(m: ChatMsg, now: Long): Boolean = synchronized(this) {
        if (m.mid in seen) return false
        seen[m.mid] = now
        add(m); true
    }

    /**
     * Creates the conversation on first message and ignores a mid already present in it.
     */
    fun add(m: ChatMsg): Unit = synchronized(this) {
        val list = convs.getOrPut(m.peer) { mutableListOf() }
        if (list.any { it.mid == m.mid }) return
        list.add(m)
        if (list.size > 1) list.sortBy { it.ts }  // keep sorted by timestamp
        // After sorting, index 0 is the earliest ts, so the oldest messages are dropped. At 3000
        // messages, adding one gives 3001 and removes the earliest. A new message older than all
        // others is sorted to the front and dropped at once.
        while (list.size > MAX_PER_CONV) list.removeAt(0)
    }

    /**
     * Only outgoing messages (mine) are matched, and only the first match in peer order is
     * changed.
     */
    fun setState(mid: String, st: MsgState): Boolean = synchronized(this) {
        for ((_, list) in convs) {
            val i = list.indexOfFirst { it.mid == mid && it.mine }
            if (i >= 0) {
                val cur = list[i].state
                // never regress; FAILED applies only to a QUEUED message.
                if (rank(st) <= rank(cur) && st != MsgState.FAILED) return false
                // FAILED is accepted only from QUEUED. A FAILED message has rank -1, so any of
                // QUEUED, SENT or READ may later replace it.
                if (st == MsgState.FAILED && cur != MsgState.QUEUED) return false
                list[i] = list[i].copy(state = st); return true
            }
        }
        return false
    }

    /**
     * Every state other than the three listed, FAILED included, ranks -1.
     */
    private fun rank(s: MsgState) = when (s) {
        MsgState.QUEUED -> 0; MsgState.SENT -> 1; MsgState.READ -> 2
        else -> -1
    }

    fun messages(peer: String): List<ChatMsg> = synchronized(this) {
        // Returns a copy, so callers can read it outside the lock.
        convs[peer]?.toList() ?: emptyList()
    }

    /** user=true = a saved contact name; a non-user name never
     * overwrites a user-set one. */
    fun setName(peer: String, name: String, user: Boolean = false): Unit =
        synchronized(this) {
            if (name.isBlank()) return
            // A non-user name never overwrites a user-chosen one, but a user name always
            // overwrites and marks the peer so later non-user names are ignored.
            if (!user && peer in userNames) return
            names[peer] = name
            if (user) userNames.add(peer)
        }
    /**
     * Also drops the user mark, so a later non-user name can take effect again.
     */
    fun clearName(peer: String): Unit = synchronized(this) { names.remove(peer); userNames.remove(peer) }
    /** Directory auto-rename: follow a changed profile name, but never
     * overwrite a user-chosen contact name and never name a peer that has
     * no local conversation. Returns true iff renamed. */
    fun setDirName(peer: String, name: String): Boolean = synchronized(this) {
        // Returns false without writing when the name is unchanged, so callers can use the result
        // to decide whether to refresh.
        if (peer in userNames || names[peer] == name || !convs.containsKey(peer)) false
        else { names[peer] = name; true }
    }
    fun name(peer: String): String = synchronized(this) { names[peer] ?: peer }

    fun markRead(peer: String, now: Long) = synchronized(this) { lastRead[peer] = now }
    /**
     * A message is unread when it is incoming and its ts is after the peer's last markRead time; a
     * peer never marked uses 0, so all incoming messages count.
     */
    fun unreadMids(peer: String): List<String> = synchronized(this) {
        (convs[peer] ?: emptyList())
            .filter { !it.mine && it.ts > (lastRead[peer] ?: 0L) }
            .map { it.mid }
    }

    fun conversations(): List<Conversation> = synchronized(this) {
        // The unread count uses the same rule as unreadMids, and last is the newest message
        // because lists are kept sorted by ts.
        val base = convs.map { (peer, list) ->
            Conversation(peer, names[peer] ?: peer, list.lastOrNull(),
                list.count { !it.mine && it.ts > (lastRead[peer] ?: 0L) },
                peer in pinned, peer in muted, drafts[peer] ?: "")
        }
        // Pinned first, then manual order, then latest activity.
        base.sortedWith(
            compareByDescending<Conversation> { it.pinned }
                .thenBy { order.indexOf(it.peer) }
                .thenByDescending { it.last?.ts ?: 0L })
    }
    /**
     * Swaps the row at i with the row at i+dir in the current view. With rows [p(pinned), a, b],
     * move(b,-1) gives order [p,b,a], while move(a,-1) returns false because it would cross the
     * pinned boundary. Calling conversations() here re-enters the same monitor, which the JVM
     * allows.
     */
    fun move(peer: String, dir: Int): Boolean = synchronized(this) {
        val rows = conversations()
        val i = rows.indexOfFirst { it.peer == peer }
        if (i < 0 || i + dir !in rows.indices || rows[i].pinned != rows[i + dir].pinned) return false
        val mv = rows.map { it.peer }.toMutableList()
        val t = mv[i + dir]; mv[i + dir] = mv[i]; mv[i] = t
        // Stores every peer's position, not just the two swapped, so the whole current view
        // becomes fixed.
        order.clear(); order.addAll(mv); return true
    }

    /** True once a manual order has been set via [move]. */
    fun hasManualOrder(): Boolean = synchronized(this) { order.isNotEmpty() }
    /** Drop the manual order so the list sorts by activity again. */
    fun resetOrder() = synchronized(this) { order.clear() }

    /** Ensure a peer has a (possibly empty) conversation. */
    fun ensure(peer: String) = synchronized(this) { if (convs[peer] == null) convs[peer] = mutableListOf() }

    /** Drop seen-mid entries older than the dedup window. */
    fun pruneSeen(now: Long): Unit = synchronized(this) {
        // An entry is dropped once it is more than DEDUP_MS older than now; after that the same
        // mid would be accepted again by addIncoming.
        seen.entries.removeAll { now - it.value > DEDUP_MS }
    }

    // ── persistence ────────────────────────────────────────────────────

    @Throws(JSONException::class)
    fun toJson(): String = synchronized(this) {
        // Optional fields are written only when set, and loadJson reads them back with matching
        // opt defaults (false, 0, null). A missing reply or an ok of null is written as JSON null
        // so it reads back as null, not as text.
        val c = JSONObject()
        for ((peer, list) in convs) {
            c.put(peer, JSONArray().apply {
                for (m in list) put(JSONObject()
                    .put("mid", m.mid).put("me", m.mine).put("b", m.body)
                    .put("ts", m.ts).put("st", m.state.name)
                    .put("r", m.reply ?: JSONObject.NULL)
                    .also { if (m.react.isNotEmpty()) it.put("rx", JSONObject(m.react))
                        if (m.deleted) it.put("del", true)
                        if (m.edited) it.put("ed", true)
                        if (m.starred) it.put("star", true)
                        m.preview?.let { p -> it.put("lp", p.toJson()) }
                        if (m.exp > 0) it.put("exp", m.exp) }
                    .also { f -> m.file?.let { fi ->
                        f.put("f", JSONObject().put("name", fi.name).put("size", fi.size)
                            .put("mime", fi.mime).put("sha", fi.sha256).put("n", fi.chunks)
                            .put("ok", fi.ok ?: JSONObject.NULL).also { b ->
                                if (fi.vm) b.put("vm", true)
                                if (fi.dur > 0) b.put("dur", fi.dur)
                                if (fi.heard) b.put("heard", true) }) } })
            })
        }
        // "v" marks the format version; loadJson does not read it.
        return JSONObject().put("v", 1).put("c", c)
            .put("n", JSONObject(names))
            .put("un", JSONArray(userNames.toList()))
            .put("lr", JSONObject(lastRead))
            .put("seen", JSONObject(seen))
            .put("dr", JSONObject(drafts))
            .put("pin", JSONArray(pinned.toList()))
            .put("mute", JSONArray(muted.toList()))
            .put("ord", JSONArray(order.toList()))
            .put("tm", JSONObject(timers))
            .put("sec", JSONArray(secure.toList()))
            .put("ps", JSONObject(profileSent))
            .also { root -> val pf = JSONObject()
                for ((k, v) in profiles) pf.put(k,
                    JSONObject().put("s", v.status).put("a", v.avatar ?: JSONObject.NULL)
                        .put("v", v.ver))
                root.put("pf", pf) }
            .toString()
    }

    /**
     * JSONObject(s) runs before any clearing, so malformed text throws with the store unchanged. A
     * required key missing later (mid, me, b, ts, or file name, size, sha, n) throws after the
     * clear, leaving only what had been loaded so far.
     */
    @Throws(JSONException::class)
    fun loadJson(s: String): Unit = synchronized(this) {
        val o = JSONObject(s)
        convs.clear(); names.clear(); userNames.clear(); lastRead.clear(); seen.clear()
        drafts.clear(); pinned.clear(); muted.clear(); order.clear(); timers.clear(); secure.clear()
        profiles.clear(); profileSent.clear()
        o.optJSONObject("c")?.let { c ->
            for (peer in c.keys()) {
                val arr = c.getJSONArray(peer)
                val list = mutableListOf<ChatMsg>()
                for (i in 0 until arr.length()) {
                    val m = arr.getJSONObject(i)
                    // An unknown state name falls back to RECEIVED, and an empty reply string
                    // becomes null.
                    list.add(
                        ChatMsg(
                            m.getString("mid"), peer, m.getBoolean("me"),
                            m.getString("b"), m.getLong("ts"),
                            runCatching { MsgState.valueOf(m.getString("st")) }
                                .getOrDefault(MsgState.RECEIVED),
                            reply = if (m.isNull("r")) null else m.optString("r").ifEmpty { null },
                            react = m.optJSONObject("rx")?.let { rx -> rx.keys().asSequence()
                                .associateWith { rx.getString(it) } } ?: emptyMap(),
                            deleted = m.optBoolean("del"),
                            edited = m.optBoolean("ed"),
                            starred = m.optBoolean("star"),
                            preview = LinkPreview.parse(m.optJSONObject("lp")),
                            file = m.optJSONObject("f")?.let { f ->
                                FileInfo(f.getString("name"), f.getLong("size"),
                                    f.optString("mime"), f.getString("sha"), f.getInt("n"),
                                    if (f.isNull("ok")) null else f.getBoolean("ok"),
                                    f.optBoolean("vm"), f.optInt("dur"), f.optBoolean("heard"))
                            },
                            exp = m.optLong("exp")
                        )
                    )
                }
                // Loaded lists are stored as read, without re-sorting or trimming to MAX_PER_CONV.
                convs[peer] = list
            }
        }
        o.optJSONObject("n")?.let { n -> for (p in n.keys()) names[p] = n.getString(p) }
        o.optJSONArray("un")?.let { a -> for (i in 0 until a.length()) userNames.add(a.optString(i)) }
        o.optJSONObject("lr")?.let { lr -> for (p in lr.keys()) lastRead[p] = lr.getLong(p) }
        o.optJSONObject("seen")?.let { sn -> for (id in sn.keys()) seen[id] = sn.getLong(id) }
        o.optJSONObject("dr")?.let { d -> for (p in d.keys()) drafts[p] = d.getString(p) }
        o.optJSONArray("pin")?.let { a -> for (i in 0 until a.length()) pinned.add(a.getString(i)) }
        o.optJSONArray("mute")?.let { a -> for (i in 0 until a.length()) muted.add(a.getString(i)) }
        o.optJSONArray("ord")?.let { a -> for (i in 0 until a.length()) order.add(a.getString(i)) }
        o.optJSONObject("tm")?.let { t -> for (p in t.keys()) timers[p] = t.getLong(p) }
        o.optJSONArray("sec")?.let { a -> for (i in 0 until a.length()) secure.add(a.getString(i)) }
        o.optJSONObject("ps")?.let { p -> for (k in p.keys()) profileSent[k] = p.getLong(k) }
        // A null avatar stays null; a missing status reads as an empty string and a missing
        // version as 0.
        o.optJSONObject("pf")?.let { pf -> for (k in pf.keys()) pf.getJSONObject(k).let { v ->
            profiles[k] = PeerProfile(v.optString("s"),
                if (v.isNull("a")) null else v.optString("a"), v.optLong("v"))
        } }
    }

    companion object {
        const val MAX_PER_CONV = 3000
        /**
         * 30 days in milliseconds: 30 × 86,400,000 = 2,592,000,000.
         */
        const val DEDUP_MS = 30 * 24 * 3600_000L
    }

    /**
     * Insertion-ordered, so peers(), findAny and toJson follow the order in which conversations
     * were first created or loaded.
     */
    private val convs = LinkedHashMap<String, MutableList<ChatMsg>>()
    private val names = HashMap<String, String>()
    private val userNames = HashSet<String>()  // names saved by the user
    private val lastRead = HashMap<String, Long>()
    /**
     * Maps mid to the time it was first accepted, shared by all peers.
     */
    private val seen = LinkedHashMap<String, Long>()
    private val drafts = HashMap<String, String>()
    private val pinned = LinkedHashSet<String>()
    /**
     * Empty means no manual order; once move runs, it holds every peer shown at that time.
     */
    private val order = ArrayList<String>()
    private val muted = HashSet<String>()
    private val timers = HashMap<String, Long>()       // disappearing, local
    private val secure = HashSet<String>()             // local only
    private val profiles = HashMap<String, PeerProfile>() // remote status/avatar
    private val profileSent = HashMap<String, Long>()     // peer → version last sent
}
