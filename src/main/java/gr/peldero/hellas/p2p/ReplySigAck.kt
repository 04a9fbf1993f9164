/*
 * Sends SigAck.reply(id, grp, st) to the device over the socket, and ignores any send failure.
 */
package gr.peldero.hellas.p2p

import gr.peldero.hellas.transport.SigAck

internal suspend fun replySigAck(device: String, id: String, grp: String, st: SigAck.St) {
    runCatching { Hellas.socket.sendSig(device, SigAck.reply(id, grp, st)) }
}
