/*
 * Sends a commit to one device; only a SENT result waits for the ack, and every other result drops
 * it.
 */
package gr.peldero.hellas.p2p

import gr.peldero.hellas.net.SendResult

import kotlinx.coroutines.launch

import org.json.JSONObject

/** Αποστολή commit σε συσκευή· αν στάλθηκε, αναμονή του ack του. */
internal suspend fun Hellas.sendCommit(
    device: String,
    payload: JSONObject,
    id: String,
    g: Sessions.Group,
) {
    when (socket.sendSig(device, payload)) {
        // Launched on scope, so this call returns before the ack arrives.
        SendResult.SENT -> scope.launch { awaitCommitAck(id, device) }
        SendResult.OFFLINE ->
            socket.dropAck(id).also { markOffline(g.peerNumber, device) }
        SendResult.NO_DEVICE ->
            socket.dropAck(id).also { onNoDevice(g.peerNumber, device) }
        SendResult.ERROR -> socket.dropAck(id)
    }
}
