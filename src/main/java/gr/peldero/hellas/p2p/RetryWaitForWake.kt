package gr.peldero.hellas.p2p

/**
 * Suspends until netWake yields a value, and the value itself is discarded.
 */
private suspend fun retryWaitForWake() { Hellas.netWake.receive() }
