/*
 * Stops networking first, then clears the published session to null.
 */
package gr.peldero.hellas.p2p

internal suspend fun stopSession() {
        Hellas.stopNetwork()
        Hellas._session.value = null
}
