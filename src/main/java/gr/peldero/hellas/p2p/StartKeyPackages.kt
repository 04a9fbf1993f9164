/*
 * Delegates to Hellas.ensureKeyPackagesOnce and returns whatever it returns.
 */
package gr.peldero.hellas.p2p

internal suspend fun startKeyPackages() = Hellas.ensureKeyPackagesOnce()
