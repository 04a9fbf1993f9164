/*
 * Handles the result of setting the local answer. On success it applies sender limits, marks the
 * local description as set, logs the video codecs in the answer, and sends the answer to the peer.
 * An ICE-restart answer is built by hand with an iceRestart flag and an rs value, which is added
 * only when it is positive. An ordinary answer goes through the signaling helper.
 */
package gr.peldero.hellas.call

import android.util.Log

import gr.peldero.hellas.net.P2PSignaling

import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription

import org.json.JSONObject

class CreateAnswerSdpObserver(
    private val engine: P2PCallEngine,
    private val connection: PeerConnection,
    private val sdp: SessionDescription,
    private val iceRestart: Boolean,
    private val rs: Int
) : SdpObserver {
    override fun onSetSuccess() {
        engine.applySenderLimits(connection)
        engine.update { it.copy(localDescSet = true, status = "Απάντηση (answer)") }
        val videoInAnswer = CodecOrder.videoSummary(sdp.description)
        Log.i("HellasP2P", "answer sent · video: $videoInAnswer")
        engine.sendSignal(
            if (iceRestart) JSONObject().put("t", "rtc.answer").put("cid", engine.localCallId)
                .put("iceRestart", true).put("sdp", sdp.description)
                .apply { if (rs > 0) put("rs", rs) }
            else P2PSignaling.answer(sdp.description, engine.localCallId)
        )
    }
    /**
     * A failed restart answer is only logged and leaves the call running. A failed first answer
     * ends the call through fail.
     */
    override fun onSetFailure(error: String) {
        if (iceRestart) Log.w("HellasP2P", "setLocal(restart answer): $error") else engine.fail("setLocal(answer): $error")
    }
    override fun onCreateFailure(error: String) {}
    override fun onCreateSuccess(description: SessionDescription) {}
}
