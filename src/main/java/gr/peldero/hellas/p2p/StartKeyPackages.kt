package gr.peldero.hellas.p2p

/**
 * This only delegates. Any run-once guard lives in ensureKeyPackagesOnce, not here.
 */
private suspend fun startKeyPackages() = Hellas.ensureKeyPackagesOnce()
