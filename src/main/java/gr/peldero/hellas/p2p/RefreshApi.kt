/*
 * Reports whether refreshing with the token completed without throwing anything.
 */
package gr.peldero.hellas.p2p

internal suspend fun refreshApi(token: String): Boolean = try { Hellas.api.refresh(token); true } catch (e: Throwable) { false }
