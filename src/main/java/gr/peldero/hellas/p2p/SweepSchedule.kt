/*
 * Waits until the sweep time, removes expired items, then drops their media or schedules the next
 * sweep.
 */
package gr.peldero.hellas.p2p

import kotlinx.coroutines.delay

internal suspend fun Hellas.runSweepAfter(next: Long) {
    delay((next - System.currentTimeMillis()).coerceAtLeast(0))
    val (changed, ids) = store.sweepExpired(System.currentTimeMillis())
    sweepAt = 0L
    if (changed) {
        dropMedia(ids); changed()
    } else scheduleSweep()
}
