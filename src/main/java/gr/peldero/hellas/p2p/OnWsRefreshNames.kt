/*
 * Suspending wrapper that hands name refreshing to Hellas.refreshNames.
 */
package gr.peldero.hellas.p2p

internal suspend fun onWsRefreshNames() { Hellas.refreshNames() }
