package gr.peldero.hellas.p2p

/**
 * Suspends until retryWake (fed from netWake) yields a value, and the value itself is discarded.
 */
internal suspend fun retryWaitForWake() { Hellas.retryWake.receive() }
