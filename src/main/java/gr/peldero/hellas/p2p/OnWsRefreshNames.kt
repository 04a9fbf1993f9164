package gr.peldero.hellas.p2p

/**
 * Suspends until refreshNames finishes, and any exception reaches the caller.
 */
private suspend fun onWsRefreshNames() { Hellas.refreshNames() }
