package gr.peldero.hellas.net

/**
 * Client-side 429 discipline for claims: minimum interval between NETWORK
 * lookups per number, and hard backoff after 429s (10min, growing on repeats
 * to a 1h cap). Injectable clock for tests.
 */
class ClaimThrottle(private val clock: () -> Long = { System.currentTimeMillis() }) {

    companion object {
        /** Minimum spacing between network claims for the same number. */
        const val MIN_INTERVAL_MS = 120_000L
        /** Backoff after a 429. */
        const val BACKOFF_MS = 600_000L
        /** Cap on the growing (exponential) backoff. */
        const val MAX_BACKOFF_MS = 3_600_000L
    }

    private class Slot {
        var lastNet = 0L
        var blockedUntil = 0L
        var fails = 0
    }

    private val slots = HashMap<String, Slot>()

    // Numbers are trimmed, so " 30" and "30" share one slot; slots are never removed.
    @Synchronized
    private fun slot(number: String) = slots.getOrPut(number.trim()) { Slot() }

    /**
     * May a network claim be attempted now? [force] bypasses the min-interval
     * gate but NEVER the 429 backoff.
     */
    @Synchronized
    fun mayNetwork(number: String, force: Boolean): Boolean {
        val s = slot(number)
        val now = clock()
        if (now < s.blockedUntil) return false
        if (force) return true
        return s.lastNet == 0L || now - s.lastNet >= MIN_INTERVAL_MS
    }

    /** How long the number is still blocked, or 0. */
    @Synchronized
    fun blockedForMs(number: String): Long = (slot(number).blockedUntil - clock()).coerceAtLeast(0)

    @Synchronized
    fun onSuccess(number: String) {
        val s = slot(number)
        // Clearing fails means the next 429 starts again at 10 minutes.
        s.lastNet = clock(); s.fails = 0; s.blockedUntil = 0L
    }

    @Synchronized
    fun onFailure(number: String, code: Int) {
        val s = slot(number)
        // Every failure restarts the min-interval gate, but only a 429 counts toward or sets a
        // backoff.
        s.lastNet = clock()
        if (code == 429) {
            s.fails++
            // growing backoff: 10 min, 20 min, 40 min … capped at 1 h.
            val extra = minOf(BACKOFF_MS shl (s.fails - 1).coerceAtMost(3), MAX_BACKOFF_MS)
            // From the fourth 429 on the shift stays at 3: 600,000 shl 3 is 80 minutes, cut to the
            // 60-minute cap.
            s.blockedUntil = clock() + extra
        }
    }
}
