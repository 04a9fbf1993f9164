package gr.peldero.hellas.p2p

import android.content.Context
import gr.peldero.hellas.transport.Chunking
import gr.peldero.hellas.transport.Reassembler
import java.nio.ByteBuffer
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import org.json.JSONArray
import org.json.JSONObject

/**
 * One WebRTC peer connection + the pre-negotiated "hpp/1" data channel. Wraps the SDP/ICE
 * offer-answer exchange, which travels as `rtc.*` signaling messages through [sendRtc] / [onRtc].
 */
class HppChannel(
    ctx: Context,
    val peerNumber: String,
    val peerDevice: String,
    /** Correlation id carried in every rtc.* message of this channel. */
    val cid: String,
    val initiator: Boolean,
    ice: List<PeerConnection.IceServer>,
    private val scope: CoroutineScope,
    private val sendRtc: (JSONObject) -> Unit,
    private val listener: Listener,
) {
    enum class State { CONNECTING, OPEN, CLOSED }

    interface Listener {
        fun onOpen(ch: HppChannel)
        fun onFrame(ch: HppChannel, text: String)
        fun onClosed(ch: HppChannel)
        /** Payload rebuilt from L2 chunks; by default decoded as UTF-8 and handed to onFrame. */
        fun onFrameReassembled(ch: HppChannel, payload: ByteArray) {
            onFrame(ch, String(payload, Charsets.UTF_8))
        }
    }

    /**
     * Only two writes exist: OPEN when the data channel opens, and CLOSED in close().
     */
    @Volatile var state = State.CONNECTING
        private set
    val createdAt = System.currentTimeMillis()
    @Volatile var lastRxAt = createdAt      // bumped on any inbound frame
        private set

    private var iceJob: Job? = null

    @Volatile private var iceRestarts = 0
    // Last ICE connection state reported by the peer-connection observer; the restart timer
    // checks it before restarting.
    @Volatile internal var iceState: PeerConnection.IceConnectionState? = null
    // Auto-recovery for a transiently-disconnected ICE link: how many restarts, when the current
    // healthy run started (resets the budget once the link has genuinely recovered), and a reference
    // to the pending "give up if still down" timer (so it can be cancelled the instant ICE recovers).
    @Volatile private var connectedAt = 0L
    @Volatile private var restartPending = false
    private var restartJob: Job? = null

    private val pendingIce = ArrayList<IceCandidate>()
    private val iceOut = ArrayList<JSONObject>()
    private val reassembler = Reassembler()

    private val pc: PeerConnection? = RtcFactory.data(ctx).createPeerConnection(
        RtcFactory.rtcConfig(ice),
        object : PeerConnection.Observer {
            override fun onIceCandidate(c: IceCandidate?) { c?.let { localIce(it) } }
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {
                Diag.i("ICE state=$s dev=${peerDevice.take(8)} init=$initiator")
                iceState = s
                when (s) {
                    PeerConnection.IceConnectionState.CONNECTED,
                    PeerConnection.IceConnectionState.COMPLETED -> {
                        cancelRestart()
                        // Marks the start of a healthy run; restartNow compares against it to
                        // reset the budget.
                        connectedAt = System.currentTimeMillis()
                    }
                    // Connectivity was lost but not failed - often a transient mobile blip.
                    PeerConnection.IceConnectionState.DISCONNECTED -> scheduleRestart()
                    // FAILED = routes exhausted; restart (up to MAX_ICE_RESTARTS), or give up.
                    // CLOSED = teardown.
                    PeerConnection.IceConnectionState.FAILED ->
                        if (!restartNow()) close(sendBye = false)
                    // ICE CLOSED also results from our own pc.close(); the early return in close()
                    // absorbs it.
                    PeerConnection.IceConnectionState.CLOSED -> close(sendBye = false)
                    else -> {}
                }
            }
            // ICE-gathering progress — logged alongside state so the diag of a
            // stuck-in-connecting channel shows whether we ever gathered candidates.
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {
                Diag.i("ICE gather=$s dev=${peerDevice.take(8)}")
            }
            override fun onAddStream(s: MediaStream?) {}
            override fun onRemoveStream(s: MediaStream?) {}
            override fun onDataChannel(d: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}
            override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
            override fun onIceConnectionReceivingChange(b: Boolean) {}
            override fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?) {}
        },
    )

    // Null if the peer connection or the data channel could not be created; init closes the channel then.
    private val dc: DataChannel? = pc?.run {
        // Pre-negotiated channel at id 0 (same id on both ends → no in-band handshake).
        val init = DataChannel.Init().apply { negotiated = true; id = 0; ordered = true }
        createDataChannel(Hpp.LABEL, init)
    }
    private var timeout: Job? = null

    /** rtc.offer retransmission while we haven't applied the peer's answer; cancelled in close(). */
    private var offerRetry: Job? = null

    // Control frames sent before the DC opened (or whose send failed). Flushed when the channel
    // opens. Capped; oldest dropped.
    private val pendingCtrl = ArrayDeque<String>()
    private val MAX_CTRL_BACKLOG = 64

    init {
        if (dc != null) dc.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}
            override fun onStateChange() {
                when (dc?.state()) {
                    DataChannel.State.OPEN -> {
                        Diag.i("DC OPEN dev=${peerDevice.take(8)} cid=${cid.take(8)}")
                        // State must be OPEN before flushCtrl, because send refuses anything while
                        // not OPEN.
                        state = State.OPEN; timeout?.cancel(); flushCtrl(); listener.onOpen(this@HppChannel)
                    }
                    DataChannel.State.CLOSED -> close(sendBye = false)
                    else -> {}
                }
            }
            override fun onMessage(buffer: DataChannel.Buffer) {
                // Bumped before the binary and size checks, so ignored frames still count as
                // inbound activity.
                lastRxAt = System.currentTimeMillis()
                // Only text frames up to the 64 KB cap are handled; binary and oversized ones are ignored.
                if (buffer.binary) return
                val size = buffer.data.remaining()
                // Exactly 65536 bytes is accepted. Larger text frames are dropped without notice.
                if (size <= Hpp.MAX_FRAME) {
                    val bytes = ByteArray(size).also { buffer.data.get(it) }
                    // L2 chunk? route into the reassembler, not up to the app framing. Falls through
                    // if it isn't a chunk envelope - never swallows it.
                    val text = String(bytes, Charsets.UTF_8)
                    val j = runCatching { JSONObject(text) }.getOrNull()
                    // Only an object with hpp == 1 and k == "chunk" is treated as a chunk. Any
                    // other text, JSON or not, goes to onFrame.
                    if (j != null && j.optInt("hpp") == 1 && j.optString("k") == "chunk") { onChunk(j); return }
                    listener.onFrame(this@HppChannel, text)
                }
            }
        })

        // Connect timeout - if never OPEN in 30 s, give up.
        timeout = scope.launch { delay(CONNECT_TIMEOUT_MS); if (state != State.OPEN) close(sendBye = true) }

        // Offer retransmission: re-send the offer a few times, with growing pauses, until the
        // answer has been applied.
        if (initiator) offerRetry = scope.launch {
            for (i in 0 until OFFER_RETRIES) {
                // Pauses of 3, 6 and 9 s put the resends at 3, 9 and 18 s, all before the 30 s
                // connect timeout.
                delay(OFFER_RETRY_MS * (i + 1))
                // Stops once the answer is applied, the channel opens or the channel closes.
                if (state != State.CONNECTING || remoteSet) return@launch
                Diag.i("offer RESEND #${i + 1} dev=${peerDevice.take(8)} cid=${cid.take(8)}")
                // Each resend creates and sets a fresh local offer rather than replaying the old
                // SDP.
                start()
            }
        }

        // Creation failure - tear down right away rather than wait for the connect timeout.
        if (pc == null || dc == null) close(sendBye = false)
    }

    /** True once the initial remote description has been applied; later offers without
     *  iceRestart are then ignored. */
    @Volatile var remoteSet = false
        private set

    /** Feed an inbound L2 chunk into the reassembler; emit the rebuilt outer frame on completion. */
    private fun onChunk(j: JSONObject) {
        // A missing "i" becomes -1, so an envelope without an index is passed on as out of range.
        val result = reassembler.accept(
            j.optString("id"), j.optInt("i", -1), j.optInt("n"),
            j.optInt("sz"), j.optString("sha"), j.optString("d"),
        )
        // Partial or rejected results emit nothing; only a completed payload reaches the listener.
        if (result is Reassembler.Result.Done) listener.onFrameReassembled(this, result.payload)
    }

    /** Create and send the offer (initiator only). */
    fun start() {
        val conn = pc ?: return
        if (!initiator) return  // responder waits for the offer
        Diag.i("start offer dev=${peerDevice.take(8)} cid=${cid.take(8)}")
        conn.createOffer(sdp { offer ->
            conn.setLocalDescription(sdpSet {
                Diag.i("offer SDP set dev=${peerDevice.take(8)} len=${offer.description?.length ?: 0}")
                sendRtc(
                JSONObject()
                    .put("t", "rtc.offer").put("cid", cid)
                    .put("purpose", "data").put("video", false)
                    .put("sdp", offer.description)
            ) }, offer)
        }, MediaConstraints())
    }

    /** Apply an inbound rtc.* event from the peer. */
    fun onRtc(j: JSONObject) {
        val conn = pc ?: return
        // Unknown rtc.* types are ignored.
        when (j.optString("t")) {
            "rtc.offer" -> {
                Diag.i("onRtc offer dev=${peerDevice.take(8)} init=$initiator remoteSet=$remoteSet state=$state")
                // The responder answers the first offer only. An `iceRestart` offer on an already
                // negotiated pair is applied again and answered, restarting ICE on the same pc.
                val restart = j.optBoolean("iceRestart") && remoteSet
                // Kotlin binds && tighter than ||, so this admits the responder's first offer, or
                // an iceRestart offer on either end once negotiated. A repeat plain offer, and any
                // plain offer reaching the initiator, is dropped.
                if (!initiator && !remoteSet || restart) {
                    // Applying the peer's restart drops our own armed restart timer, so both ends
                    // don't send restart offers.
                    if (restart) cancelRestart()
                    conn.setRemoteDescription(sdpSet {
                        if (!restart) remoteSet = true
                        flushRemoteIce(); answer(conn, restart)
                    }, SessionDescription(SessionDescription.Type.OFFER, j.optString("sdp")))
                }
            }
            "rtc.answer" -> {
                Diag.i("onRtc answer dev=${peerDevice.take(8)} remoteSet=$remoteSet restartPending=$restartPending state=$state")
                // Apply the first answer, or the answer to our own pending ICE restart; any other
                // duplicate answer never reaches the pc.
                if (!remoteSet || restartPending) conn.setRemoteDescription(sdpSet {
                    remoteSet = true; restartPending = false; flushRemoteIce()
                }, SessionDescription(SessionDescription.Type.ANSWER, j.optString("sdp")))
            }
            "rtc.ice" -> j.optJSONArray("c")?.let { for (k in 0 until it.length()) it.optJSONObject(k)?.let { o ->
                val cand = IceCandidate(o.optString("sdpMid", "0"), o.optInt("sdpMLineIndex"), o.optString("candidate"))
                // Apply it outright if the remote description is set, else queue it under the
                // pendingIce monitor; flushRemoteIce drains that same list.
                val queued = synchronized(pendingIce) {
                    // The check and the add happen under the same monitor that flushRemoteIce
                    // drains. remoteSet is set before that flush, so candidates arriving later go
                    // straight to the pc.
                    if (!remoteSet) { pendingIce.add(cand); true } else false
                }
                // addIceCandidate is called outside the monitor.
                if (!queued) conn.addIceCandidate(cand)
            } }
            "rtc.bye" -> close(sendBye = false)
        }
    }

    private fun answer(c: PeerConnection, iceRestart: Boolean) {
        c.createAnswer(sdp { ans ->
            c.setLocalDescription(sdpSet {
                val j = JSONObject().put("t", "rtc.answer").put("cid", cid).put("sdp", ans.description)
                if (iceRestart) j.put("iceRestart", true)
                sendRtc(j)
            }, ans)
        }, MediaConstraints())
    }

    /** ICE went DISCONNECTED: a transient loss often self-heals (mobile flap), so arm a grace
     *  period and restart ICE on expiry if it hasn't recovered. The responder waits a beat longer
     *  than the initiator so both ends don't renegotiate at once (glare). */
    private fun scheduleRestart() {
        if (state == State.CLOSED) return
        if (restartJob?.isActive == true) return          // already armed
        // Initiator waits 3000 ms and responder 1500 + 3000 = 4500 ms, so the initiator normally
        // restarts first.
        val grace = (if (initiator) 0L else RESPONDER_GRACE_MS) + ICE_RESTART_DELAY_MS
        restartJob = scope.launch {
            delay(grace)
            // ICE may have recovered or moved on during the grace, so the restart only proceeds if
            // it is still DISCONNECTED.
            if (state == State.CLOSED || iceState != PeerConnection.IceConnectionState.DISCONNECTED) return@launch
            if (!restartNow()) close(sendBye = false)
        }
    }

    /**
     * Clearing restartPending here means that an answer to a restart still in flight, arriving
     * after ICE recovers, is ignored at rtc.answer.
     */
    private fun cancelRestart() { restartJob?.cancel(); restartJob = null; restartPending = false }

    /** One ICE restart round (also used for FAILED): sends an `iceRestart` offer on the existing
     *  pair via rtc.offer. Capped by [MAX_ICE_RESTARTS]; returns false if exhausted or the offer
     *  couldn't be started, so the caller ends the channel. */
    internal fun restartNow(): Boolean {
        if (state == State.CLOSED) return false
        // A restart attempted long after the last recovery starts a fresh budget.
        if (connectedAt > 0L && System.currentTimeMillis() - connectedAt > RESTART_RESET_MS)
            iceRestarts = 0
        // At most MAX_ICE_RESTARTS (3) restarts per budget. Once they are spent, callers close the
        // channel.
        if (iceRestarts >= MAX_ICE_RESTARTS) return false
        val conn = pc ?: return false
        iceRestarts++
        restartPending = true
        val mc = MediaConstraints()
        // IceRestart makes the new offer carry fresh ICE credentials on the existing peer
        // connection.
        mc.mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        mc.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mc.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
        // createOffer can throw; that counts as a failed restart.
        return runCatching {
            conn.createOffer(object : SdpObserver {
                override fun onCreateSuccess(offer: SessionDescription?) {
                    // A null offer ends the channel, the same as a create failure.
                    offer ?: run { restartPending = false; close(sendBye = false); return }
                    conn.setLocalDescription(sdpSet {
                        sendRtc(JSONObject()
                            .put("t", "rtc.offer").put("cid", cid)
                            .put("purpose", "data").put("video", false).put("iceRestart", true)
                            .put("sdp", offer.description))
                    }, offer)
                }
                override fun onCreateFailure(e: String?) { restartPending = false; close(sendBye = false) }
                override fun onSetFailure(e: String?) { restartPending = false; close(sendBye = false) }
                override fun onSetSuccess() {}
            }, mc)
            // true only means the offer was started; a later create or set failure arrives through
            // the observer and closes the channel.
            true
        }.getOrElse { restartPending = false; false }
    }

    private fun flushRemoteIce() {
        val drained = synchronized(pendingIce) { pendingIce.toList().also { pendingIce.clear() } }
        // The drained list is applied outside the lock.
        drained.forEach { pc?.addIceCandidate(it) }
    }

    private fun localIce(c: IceCandidate) {
        // The first type found in this order is logged; "?" if the SDP names none of them.
        val path = listOf("relay", "srflx", "host", "prflx").firstOrNull { c.sdp?.contains("typ $it") == true } ?: "?"
        Diag.i("localIce type=$path dev=${peerDevice.take(8)} state=$state")
        // Batch local candidates for 150 ms and send them as one rtc.ice message.
        synchronized(iceOut) {
            iceOut.add(
                JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid ?: "0")
                    .put("sdpMLineIndex", c.sdpMLineIndex),
            )
            // A batch timer is already armed, so this candidate goes out with that batch.
            if (iceJob?.isActive == true) return
            iceJob = scope.launch {
                delay(150)
                val batch = synchronized(iceOut) { JSONArray(iceOut.toList()).also { iceOut.clear() } }
                // Candidates gathered after close are discarded, not sent.
                if (batch.length() > 0 && state != State.CLOSED) {
                    sendRtc(JSONObject().put("t", "rtc.ice").put("cid", cid).put("c", batch))
                }
            }
        }
    }

    /** Send a control frame. Queued while the DC is not yet open (or the send fails) and flushed
     *  in arrival order once it opens. */
    fun sendCtrl(text: String) {
        // A failed send while OPEN goes into the backlog. It only leaves the backlog when
        // flushCtrl runs.
        if (state == State.OPEN) { if (!send(text)) queueCtrl(text) } else queueCtrl(text)
    }
    private fun queueCtrl(text: String) = synchronized(pendingCtrl) {
        // When the backlog is full, the oldest frame is evicted: the 65th queued frame pushes out
        // the first.
        if (pendingCtrl.size >= MAX_CTRL_BACKLOG) pendingCtrl.removeFirst()
        pendingCtrl.addLast(text)
    }
    fun flushCtrl() {
        // The backlog is copied and cleared under the lock, so sends happen without holding it.
        val batch = synchronized(pendingCtrl) { ArrayDeque(pendingCtrl).also { pendingCtrl.clear() } }
        // Each queued frame gets one attempt. A frame that fails here is not queued again.
        for (text in batch) runCatching { send(text) }
    }

    /** Bytes the data channel still holds un-acked. */
    fun buffered(): Long = runCatching { dc?.bufferedAmount() ?: 0L }.getOrDefault(0L)

    /** Send a text frame, split into L2 chunks when it needs it; false if the channel is not OPEN
     *  or a frame could not be sent. */
    fun send(text: String): Boolean {
        val c = dc ?: return false   // data channel creation failed → nothing to send on
        if (state != State.OPEN) return false
        val bytes = text.toByteArray(Charsets.UTF_8)
        if (!Chunking.needsChunk(bytes, Hpp.MAX_FRAME)) {
            // Single frame; anything over the 64 KB cap is refused.
            if (bytes.size > Hpp.MAX_FRAME) return false
            return c.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), false))
        }
        // Oversized: wrap in L2 chunks sharing one id.
        val frames = runCatching { Chunking.split(bytes) }.getOrNull() ?: return false
        // All chunks of one payload share this id, which is how the reassembler groups them.
        val hppId = Hpp.uuid7()
        for (f in frames) {
            val frame = Chunking.l2Frame(hppId, f).toByteArray(Charsets.UTF_8)
            // If one chunk frame comes out over the cap or fails to send, the rest are not sent.
            // Chunks already sent under this id stay sent.
            if (frame.size > Hpp.MAX_FRAME) return false
            if (!c.send(DataChannel.Buffer(ByteBuffer.wrap(frame), false))) return false
        }
        return true
    }

    fun close(sendBye: Boolean) {
        // close is idempotent. State becomes CLOSED first, so the ICE CLOSED and DC CLOSED
        // callbacks raised by the teardown below return here early.
        if (state == State.CLOSED) return
        state = State.CLOSED
        timeout?.cancel(); cancelRestart()
        offerRetry?.cancel()
        reassembler.clear()             // drop any partial L2 buffer
        if (sendBye) runCatching { sendRtc(JSONObject().put("t", "rtc.bye").put("cid", cid).put("reason", "timeout")) }
        // Detach the observer first so a late state callback doesn't reach a closed channel.
        runCatching { dc?.unregisterObserver(); dc?.close() }
        runCatching { pc?.close() }
        // Dispose the native objects afterwards on `scope`.
        scope.launch {
            runCatching { dc?.dispose() }
            runCatching { pc?.dispose() }
        }
        // onClosed fires at most once per channel, because of the early return above.
        listener.onClosed(this)
    }

    /**
     * Any create or set failure in the offer/answer chain closes the channel without a bye.
     */
    private inline fun sdp(crossinline onOk: (SessionDescription) -> Unit) = object : SdpObserver {
        override fun onCreateSuccess(s: SessionDescription) = onOk(s)
        override fun onCreateFailure(e: String?) { close(sendBye = false) }
        override fun onSetSuccess() {}; override fun onSetFailure(e: String?) { close(sendBye = false) }
    }
    /**
     * Only a successful set runs the callback.
     */
    private inline fun sdpSet(crossinline onSet: () -> Unit) = object : SdpObserver {
        override fun onSetSuccess() = onSet()
        override fun onCreateSuccess(s: SessionDescription?) {}; override fun onCreateFailure(e: String?) { close(false) }
        override fun onSetFailure(e: String?) { close(sendBye = false) }
    }

    companion object {
        const val CONNECT_TIMEOUT_MS = 30_000L
        const val RESTART_RESET_MS = 15_000L          // healthy-run window before a fresh restart budget
        const val MAX_ICE_RESTARTS = 3
        const val ICE_RESTART_DELAY_MS = 3_000L
        const val OFFER_RETRIES = 3
        const val OFFER_RETRY_MS = 3_000L
        const val RESPONDER_GRACE_MS = 1_500L
    }
}
