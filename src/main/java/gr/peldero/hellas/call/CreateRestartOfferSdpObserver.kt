/*
 * After the ICE-restart offer is set locally, it becomes the engine's current local offer. It is
 * then sent as an rtc.offer that carries iceRestart and the restart sequence number seq.
 */
package gr.peldero.hellas.call

import android.util.Log

import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription

import org.json.JSONObject

class CreateRestartOfferSdpObserver(
    private val engine: P2PCallEngine,
    private val restart: SessionDescription,
    private val seq: Int
) : SdpObserver {
    override fun onSetSuccess() {
        engine.localOfferSdp = restart.description
        engine.sendSignal(
            JSONObject().put("t", "rtc.offer").put("cid", engine.localCallId)
                .put("purpose", "call").put("video", engine.video)
                .put("iceRestart", true).put("rs", seq)
                .put("sdp", restart.description)
        )
    }
    /**
     * A failed restart is only logged; the call is not failed because of it.
     */
    override fun onSetFailure(error: String) { Log.w("HellasP2P", "restart setLocal: $error") }
    override fun onCreateFailure(error: String) {}
    override fun onCreateSuccess(description: SessionDescription) {}
}
