/*
 * Handles the result of setting the local offer. On success it updates the status, applies sender
 * limits, and stores the offer SDP on the engine. It then sends the offer and afterwards the ring.
 * A set failure ends the call.
 */
package gr.peldero.hellas.call

import android.util.Log

import gr.peldero.hellas.net.P2PSignaling

import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription

class CreateOfferSdpObserver(
    private val engine: P2PCallEngine,
    private val connection: PeerConnection,
    private val sdp: SessionDescription
) : SdpObserver {
    override fun onSetSuccess() {
        engine.update { it.copy(localDescSet = true, status = "Κλήση σε εξέλιξη… (αναμονή απάντησης)") }
        engine.applySenderLimits(connection)
        engine.localOfferSdp = sdp.description
        Log.i("HellasP2P", "offer sent")
        val offer = P2PSignaling.offer(sdp.description, engine.localCallId, engine.video)
        // Μήνυσε ρητά ότι θέλουμε ΜΟΝΟ H.265 μέσα στο ίδιο μήνυμα.
        if (engine.hevcForced) offer.put("h265only", true)
        engine.sendSignal(offer)
        // The ring follows the offer signal, and both are sent only once the local description is
        // in place.
        engine.sendP2PRing()
    }
    override fun onSetFailure(error: String) = engine.fail("setLocal(offer): $error")
    override fun onCreateFailure(error: String) {}
    override fun onCreateSuccess(description: SessionDescription) {}
}
