package gr.peldero.hellas.net

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred

/** Correlates a pending signal send (keyed by `cid`) with its ack. A fresh
 *  [CompletableDeferred] is registered per attempt and removed once resolved,
 *  so a later ack for a removed entry is ignored. The map is cleared when it
 *  reaches [max] entries. */
class PendingSigs(private val max: Int = 512) {
    private val map = ConcurrentHashMap<String, CompletableDeferred<SendResult>>()

    /** Register a fresh waiter for [cid], replacing any still-pending one. */
    fun expect(cid: String): CompletableDeferred<SendResult> {
        // Clearing discards waiters without completing them, so their awaiters stay suspended
        // unless cancelled.
        if (map.size >= max) map.clear()
        val d = CompletableDeferred<SendResult>()
        // A replaced deferred is never completed here. Only the newest attempt receives the ack.
        map[cid] = d
        return d
    }

    /** Resolve the waiter for [cid]. Returns false for a stale or untracked ack. */
    fun complete(cid: String, r: SendResult): Boolean = map.remove(cid)?.also { it.complete(r) } != null

    /** Discard the waiter for [cid] without completing it. */
    fun drop(cid: String) {
        map.remove(cid)
    }

    /** Resolve every pending waiter with [SendResult.ERROR]. */
    fun failAll() {
        // complete is a no-op on an already completed deferred.
        map.values.forEach { it.complete(SendResult.ERROR) }
        map.clear()
    }

    val size: Int get() = map.size
}
