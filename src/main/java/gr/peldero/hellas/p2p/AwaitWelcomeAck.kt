/*
 * Waits for the socket to acknowledge a welcome by id, logs the outcome, and marks it delivered
 * only when acknowledged.
 */
package gr.peldero.hellas.p2p

internal suspend fun awaitWelcomeAck(id: String, g: Sessions.Group) {
    val ok = Hellas.socket.awaitAck(id)
    Diag.i("welcome ack=$ok dev=${g.peerDevice.take(8)} id=${id.take(8)}")
    if (ok) Hellas.sessions.welcomeDelivered(g.peerDevice)
}
