package gr.peldero.hellas.transport

/**
 * Pure reconnect decision. No Android/OkHttp types → host-JVM testable.
 * Retries back off exponentially so repeated drops don't reconnect immediately.
 */
class ReconnectPolicy(
    private val baseMs: Long = 1_000,
    private val maxMs: Long = 60_000,
    private val hardMaxMs: Long = 300_000,
) {
    /** Exponential delay for `attempt` (1.. ), capped at [maxMs]. */
    fun exponential(attempt: Int): Long {
        // Doubles per attempt after the first, capped each step so d never overflows: attempt 1 →
        // 1000, 3 → 4000, 6 → 32000, 7 onward → 60000; attempt ≤ 1 gives baseMs.
        var d = baseMs
        repeat((attempt - 1).coerceAtLeast(0)) { d = minOf(d * 2, maxMs) }
        return d
    }

    fun plan(code: Int, attempt: Int, refreshOk: Boolean = false, closedByUs: Boolean = false): Plan {
        // A close we started never reconnects, whatever the code.
        if (closedByUs) return Plan(ReconnectAction.STOP, 0)
        return when (code) {
            // Another connection of this device replaced us: no reconnect.
            4409 -> Plan(ReconnectAction.STOP, 0)
            // Immediate retry only on the first attempt after a successful refresh; later 4401s
            // back off.
            4401 -> if (refreshOk && attempt <= 1) Plan(ReconnectAction.NOW, 0)
                    else Plan(ReconnectAction.BACKOFF, exponential(attempt))
            // Immediate retry only on the first attempt; repeated 4408s back off.
            4408 -> if (attempt <= 1) Plan(ReconnectAction.NOW, 0)
                    else Plan(ReconnectAction.BACKOFF, exponential(attempt))
            // Never below 60000 and never above hardMaxMs, e.g. attempt 3 → 60000.
            4429 -> Plan(ReconnectAction.BACKOFF, maxOf(60_000, exponential(attempt)).coerceAtMost(hardMaxMs))
            else -> Plan(ReconnectAction.BACKOFF, exponential(attempt))
        }
    }
}
