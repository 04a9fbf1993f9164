package gr.peldero.hellas.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Multi-device send ledger.
 *
 * One entry = one message awaiting receipt by one specific peer device;
 * failed attempts are retried with exponential backoff.
 *
 * Unrouted entries (device = [UNROUTED]) are sealed before the device set is
 * known. [route] expands them into one direct entry per device. [expire]
 * reports MIDs past retention that were never acked.
 */
class Outbox {
    data class Entry(
        val mid: String,
        val peer: String,
        val device: String, // device id | UNROUTED
        val l4: String,
        val createdAt: Long,
        var attempts: Int = 0,
        var nextAt: Long = 0, // epoch ms
        var wakeAttempts: Int = -1, // last attempt count at which this row was woke-boosted
    )

    private val items = ArrayList<Entry>() // snapshot-JSON order, never sorted in place
    private val acked = LinkedHashSet<String>() // ledger, compacted to 5000
    private val wakeAt = HashMap<String, Long>() // debounce per device

    /**
     * Enqueue a message for each target device, skipping (mid, device) pairs
     * already pending. New entries are due immediately.
     */
    @Synchronized
    fun enqueue(mid: String, peer: String, devices: Collection<String>, l4: String, now: Long) {
        for (dev in devices) {
            if (items.any { it.mid == mid && it.device == dev }) continue
            items.add(Entry(mid, peer, dev, l4, now))
        }
    }

    /** Entries sealed before we knew which devices to send to. */
    @Synchronized
    fun unrouted(): List<Entry> = items.filter { it.device == UNROUTED }

    /**
     * Expand one unrouted entry into direct entries for [devices], due
     * immediately. Idempotent per device; does nothing when no unrouted
     * entry for the mid is pending.
     */
    @Synchronized
    fun route(mid: String, devices: Collection<String>) {
        if (devices.isEmpty()) return
        val stub = items.firstOrNull { it.mid == mid && it.device == UNROUTED } ?: return
        items.remove(stub)
        for (dev in devices) {
            if (items.any { it.mid == mid && it.device == dev }) continue
            // createdAt is kept, so retention still counts from when the stub was sealed.
            items.add(stub.copy(device = dev, attempts = 0, nextAt = 0L))
        }
    }

    @Synchronized
    fun due(device: String, now: Long): List<Entry> =
        items.filter { it.device == device && it.nextAt <= now }.sortedBy { it.createdAt }

    /** Whether any entry is due at [now]. */
    @Synchronized
    fun dueNow(now: Long = System.currentTimeMillis()): Boolean =
        items.any { it.nextAt <= now }

    /**
     * Includes UNROUTED while stubs are pending.
     */
    @Synchronized
    fun devicesWithPending(): Set<String> = items.mapTo(HashSet()) { it.device }

    /** Peers (not devices) with at least one pending entry. */
    @Synchronized
    fun peers(): Set<String> = items.mapTo(HashSet()) { it.peer }

    /** Entries for one peer across all its devices. */
    @Synchronized
    fun pendingFor(peer: String): List<Entry> = items.filter { it.peer == peer }

    @Synchronized
    fun size(): Int = items.size

    @Synchronized
    fun attempted(device: String, mid: String, now: Long) {
        items.firstOrNull { it.device == device && it.mid == mid }?.let {
            it.attempts++
            it.nextAt = now + backoff(it.attempts)
        }
    }

    @Synchronized
    fun hasMid(mid: String): Boolean = items.any { it.mid == mid }

    /** Entry for the device leaves; true only for the first ack of a mid. */
    fun ack(
        device: String,
        mid: String,
    ): Boolean = synchronized(this) {
        val removed = items.removeAll { it.device == device && it.mid == mid }
        // Short-circuit: a mid joins the ledger only when an entry was actually removed, so a
        // repeated or unknown ack returns false.
        val first = removed && acked.add(mid)
        // Drops the oldest ack by insertion order; each call adds at most one, so the ledger never
        // exceeds 5000.
        if (acked.size > 5000) acked.remove(acked.first())
        first
    }

    /**
     * Peer woke: make its pending entries due now, at most once per
     * [WAKE_MIN_MS] per device.
     */
    @Synchronized
    fun wake(device: String) {
        val now = System.currentTimeMillis()
        // A device never woken counts from 0, so its first wake passes.
        if (now - (wakeAt[device] ?: 0L) < WAKE_MIN_MS) return
        wakeAt[device] = now
        items.filter { it.device == device }.forEach {
            // One forced attempt per attempts-count; failed forced attempts
            // then walk the backoff normally.
            if (it.wakeAttempts != it.attempts) {
                // A second wake before another attempt leaves nextAt alone even past the debounce;
                // with attempts at 3 it is forced once, then not again until attempt 4 is
                // recorded.
                it.wakeAttempts = it.attempts
                it.nextAt = 0L
            }
        }
    }

    /** Purges the device's queue. */
    @Synchronized
    fun dropDevice(device: String) {
        items.removeAll { it.device == device }
    }

    /**
     * Retention sweep: drop entries older than [RETENTION_MS]; report mids
     * whose last pending entry just vanished unacked. A mid still pending for
     * another device is not reported.
     */
    @Synchronized
    fun expire(now: Long): Set<String> {
        val expired = items.filter { now - it.createdAt > RETENTION_MS }
        items.removeAll(expired.toSet())
        return expired.map { it.mid }
            .filterTo(HashSet()) { mid -> items.none { it.mid == mid } && mid !in acked }
    }

    /**
     * Only entries round-trip; the acked ledger, the wake debounce and wakeAttempts are not
     * written.
     */
    @Synchronized
    fun toJson(): String =
        JSONArray().apply {
            items.forEach {
                put(
                    JSONObject().put("mid", it.mid).put("peer", it.peer).put("dev", it.device)
                        .put("l4", it.l4).put("c", it.createdAt).put("n", it.attempts)
                )
            }
        }.toString()

    @Synchronized
    fun loadJson(s: String) {
        items.clear()
        val arr = JSONArray(s)
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // nextAt restarts at 0, so every restored entry is due on load, while attempts keeps
            // later backoff growth; wakeAttempts falls back to -1.
            items.add(
                Entry(
                    o.getString("mid"), o.getString("peer"), o.getString("dev"),
                    o.getString("l4"), o.getLong("c"), o.optInt("n"), 0L,
                )
            )
        }
    }

    companion object {
        const val UNROUTED = "*"         // no devices known yet
        const val BASE_MS = 5_000L
        const val MAX_MS = 300_000L
        const val WAKE_MIN_MS = 15_000L
        const val RETENTION_MS = 30L * 86_400_000L

        /** Delay after [attempts] tries: [BASE_MS] doubling per attempt, capped at [MAX_MS]. */
        fun backoff(attempts: Int): Long {
            if (attempts <= 0) return 0L
            var d = BASE_MS
            // Each step doubles and then caps, so the value never overflows: attempts 1 to 6 give
            // 5 s, 10 s, 20 s, 40 s, 80 s and 160 s; attempt 7 onward gives 300 s.
            repeat(attempts - 1) { d = minOf(d * 2, MAX_MS) }
            return d
        }
    }
}
