/*
 * Sends a welcome envelope to the peer's device and reacts to the send result.
 */
package gr.peldero.hellas.p2p

import gr.peldero.hellas.net.SendResult
import kotlinx.coroutines.launch
import org.json.JSONObject

internal suspend fun sendWelcomeSig(g: Sessions.Group, env: JSONObject, id: String) {
    when (Hellas.socket.sendSig(g.peerDevice, env)) {
        // Every non-sent outcome drops the pending ack for this id; offline and missing-device
        // cases also tell Hellas about the peer.
        SendResult.OFFLINE -> {
            Diag.i("welcome OFFLINE dev=${g.peerDevice.take(8)}")
            Hellas.socket.dropAck(id)
            Hellas.markOffline(g.peerNumber, g.peerDevice)
        }
        SendResult.NO_DEVICE -> {
            Diag.i("welcome NO_DEVICE dev=${g.peerDevice.take(8)}")
            Hellas.socket.dropAck(id)
            Hellas.onNoDevice(g.peerNumber, g.peerDevice)
        }
        SendResult.ERROR -> {
            Diag.i("welcome ERROR dev=${g.peerDevice.take(8)}")
            Hellas.socket.dropAck(id)
        }
        // The ack wait runs in Hellas.scope, so this function returns without waiting for the
        // acknowledgement.
        SendResult.SENT ->
            Hellas.scope.launch { awaitWelcomeAck(id, g) }
    }
}
