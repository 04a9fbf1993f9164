/*
 * Suspends until the next value can be received from Hellas.netWake, then returns it.
 */
package gr.peldero.hellas.p2p

private suspend fun awaitNetWake() = Hellas.netWake.receive()
