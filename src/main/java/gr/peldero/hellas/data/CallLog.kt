package gr.peldero.hellas.data

import gr.peldero.hellas.p2p.SealedStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A record of every call attempt.
 *
 * One entry per [Entry.cid] — begin/finish/missed/declined all key on it, so a repeated
 * event for the same call overwrites in place instead of stacking rows.
 *
 * Persisted as JSON through the [SealedStore] passed to [init].
 *
 * Time is passed in (defaulting to the current clock) rather than sampled inside the
 * recording methods.
 */
object CallLog {

    /** Cap on retained entries. */
    const val MAX = 300

    enum class Kind { OUTGOING, INCOMING, MISSED, DECLINED }

    /** One call attempt; [seconds] is how long the call lasted, 0 if it was never finished. */
    data class Entry(
        val cid: String,
        val number: String,
        val video: Boolean,
        val kind: Kind,
        val ts: Long,
        val seconds: Int = 0,
    )

    /**
     * Every change swaps in a new list, so unsynchronized readers such as missedSince always see a
     * whole list.
     */
    private val _entries = MutableStateFlow<List<Entry>>(emptyList())
    val entries: StateFlow<List<Entry>> = _entries

    private var store: SealedStore? = null
    private const val KEY = "calllog"

    @Synchronized
    fun init(s: SealedStore) {
        // Only the first call counts. Later calls neither change the store nor reload over
        // in-memory changes.
        if (store != null) return
        store = s
        // Unreadable or corrupt stored data starts an empty log instead of failing.
        _entries.value = runCatching {
            s.read(KEY)?.let { decode(String(it, Charsets.UTF_8)) }.orEmpty()
        }.getOrDefault(emptyList())
    }

    /** Records a call as OUTGOING or INCOMING. */
    fun begin(cid: String, number: String, video: Boolean, outgoing: Boolean, now: Long = System.currentTimeMillis()) {
        put(Entry(cid, number, video, if (outgoing) Kind.OUTGOING else Kind.INCOMING, now))
    }

    /** Sets the duration of the call; negative values are stored as 0. */
    @Synchronized
    fun finish(cid: String, seconds: Int) {
        val cur = _entries.value
        val i = cur.indexOfFirst { it.cid == cid }
        // A finish for an unknown cid is ignored and creates no row.
        if (i < 0) return
        val updated = cur.toMutableList()
        updated[i] = updated[i].copy(seconds = seconds.coerceAtLeast(0))
        save(updated)
    }

    /** Records a call that was not answered. */
    fun missed(cid: String, number: String, video: Boolean, now: Long = System.currentTimeMillis()) {
        put(Entry(cid, number, video, Kind.MISSED, now))
    }

    /** Records a call that was declined; kept apart from MISSED so those can be counted separately. */
    fun declined(cid: String, number: String, video: Boolean, now: Long = System.currentTimeMillis()) {
        put(Entry(cid, number, video, Kind.DECLINED, now))
    }

    @Synchronized
    fun remove(cid: String) = save(_entries.value.filterNot { it.cid == cid })

    @Synchronized
    fun clear() = save(emptyList())

    /** Number of MISSED entries newer than [ts]. */
    fun missedSince(ts: Long): Int =
        _entries.value.count { it.kind == Kind.MISSED && it.ts > ts }

    /** One row per cid, most recent first; a later put for the same cid replaces the earlier
     *  one but keeps the original timestamp. */
    @Synchronized
    private fun put(e: Entry) {
        if (e.cid.isBlank() || e.number.isBlank()) return // nothing to redial, don't list it
        val prior = _entries.value.firstOrNull { it.cid == e.cid }
        // Keeping the old timestamp leaves the row's place in the order unchanged, while kind,
        // number and video are replaced.
        val kept = if (prior != null) e.copy(ts = prior.ts) else e
        save((listOf(kept) + _entries.value.filterNot { it.cid == e.cid })
            .sortedByDescending { it.ts }.take(MAX))
    }

    private fun save(list: List<Entry>) {
        _entries.value = list
        // Memory is updated first and write failures are swallowed, so storage can lag behind.
        // Before init, nothing is written.
        runCatching { store?.write(KEY, encode(list).toByteArray(Charsets.UTF_8)) }
    }

    // Compact org.json array, one object per entry.
    @Throws(JSONException::class)
    fun encode(list: List<Entry>): String {
        val arr = JSONArray()
        // Kind is stored by name, so renaming a constant drops stored entries of that kind on
        // decode.
        for (e in list) arr.put(JSONObject()
            .put("c", e.cid).put("n", e.number).put("v", e.video)
            .put("k", e.kind.name).put("t", e.ts).put("s", e.seconds))
        return arr.toString()
    }

    @Throws(JSONException::class)
    fun decode(s: String): List<Entry> {
        val arr = JSONArray(s)
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // An entry with a missing or unknown kind is skipped rather than failing the whole
            // list.
            val kind = runCatching { Kind.valueOf(o.optString("k")) }.getOrNull()
                ?: return@mapNotNull null
            Entry(o.optString("c"), o.optString("n"), o.optBoolean("v"),
                kind, o.optLong("t"), o.optInt("s"))
        }.filter { it.cid.isNotBlank() && it.number.isNotBlank() }
    }

    /** Tests only. */
    @Synchronized
    internal fun resetForTest() {
        // Clearing store lets init run again.
        store = null
        _entries.value = emptyList()
    }
}
