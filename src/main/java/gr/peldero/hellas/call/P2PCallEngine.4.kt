package gr.peldero.hellas.call

import android.util.Log
import gr.peldero.hellas.net.P2PSignaling
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.CameraVideoCapturer
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.SurfaceViewRenderer
import livekit.org.webrtc.VideoSink
import livekit.org.webrtc.VideoTrack

class P2PCallEngine(
    private val link: CallLink,
    private val video: Boolean,
) {
    private var audioTrack: AudioTrack? = null
    private var capturer: CameraVideoCapturer? = null
    @Volatile private var closed = false
    @Volatile private var connectedAt = 0L
    private var downVotes = 0
    private var lastChangeAt = 0L
    private var lastDownAt = 0L
    private var localSink: VideoSink? = null
    private var pc: PeerConnection? = null
    @Volatile private var switching = false
    private var upVotes = 0
    private var videoTrack: VideoTrack? = null

    private val _state: MutableStateFlow<P2PState>

    private val scope: CoroutineScope

    private val localCallId: String
    @Volatile private var acceptedCallId: String? = null

    private val tiers: List<Tier>
    @Volatile private var tierIdx = 0

    /** Bitrate στόχου του ήχου: 24 kbps υπό πίεση ή στο χαμηλότερο κλιμάκιο, αλλιώς 40 kbps. */
    @Volatile private var audioTargetBps = 0
    private var lastPairType: String? = null
    private var pathSince = 0L
    @Volatile private var camEnabled = true

    /** Live-guest count; while above zero the adaptive ladder is capped at tier 2. */
    private val guests: AtomicInteger

    /** Encoder stall detection: consecutive samples without new encoded frames. */
    private var stallSamples = 0
    private var lastFramesEnc = 0L

    private class Tier(val h: Int, val w: Int, val fps: Int, val bps: Int)

    private fun adapt(
        availKbps: Int, loss: Float, rttMs: Int, qlr: String,
        fpsSent: Int, fpsCam: Int,
    ) {
        if (!video || closed || switching) return

        val cam = capturer ?: return

        // Ladder cap; with live guests it is at most tier 2 ("conf").
        val (capIdx0, capReason0) = capIdx()
        val guestsNow = guests.get()
        val capIdx = if (guestsNow > 0) minOf(capIdx0, 2) else capIdx0
        val capReason = if (guestsNow > 0 && capIdx0 > 2) "conf" else capReason0

        var newIdx = tierIdx
        val cur = tiers[tierIdx]

        // The path timer restarts whenever the ICE pair type changes.
        val nowMs = System.currentTimeMillis()
        val pathType = _state.value.pairType
        if (pathType != lastPairType) {
            lastPairType = pathType
            pathSince = nowMs
        }
        /**
         * For 10″ after the ICE pair type changes, bandwidth and frame-rate signals don't vote;
         * loss and a "cpu" reason still do.
         */
        val pathFresh = nowMs - pathSince > 10_000

        // Available bandwidth well below the current tier's bitrate.
        val lowBw = pathFresh && availKbps in 1 until (cur.bps * 0.6 / 1000.0).toInt()

        // From tier 2 up, a sent frame rate far below the reference rate counts as CPU pressure.
        val floorReference = CamFps.reference(cur.fps, fpsCam)
        /**
         * Only from tier 2 up, and only with a known fpsSent. E.g. with a reference of 30 fps,
         * fewer than 18 sent frames counts as a stall.
         */
        val senderStall = pathFresh && tierIdx >= 2 && fpsSent in 0 until (floorReference * 0.6).toInt()

        // Any sign of pressure is a vote to go down.
        val bwConsider = lowBw || senderStall || loss > 8 || qlr == "cpu"

        /**
         * The next tier must exist, so up votes can't pass the ladder's end. E.g. a 1,000,000 bps
         * current tier and a 2,000,000 bps next tier need at least max(900, 1400) = 1400 kbps. A
         * negative fpsSent or rttMs counts as unknown and doesn't block.
         */
        val upgradeCond = tiers.getOrNull(tierIdx + 1)?.let { next ->
            // Cool-down after a drop, then headroom for both the current and the next tier.
            nowMs - lastDownAt > 20_000 &&
            availKbps >= maxOf((cur.bps * 0.9 / 1000.0).toInt(), (next.bps * 0.7 / 1000.0).toInt()) &&
            (fpsSent < 0 || fpsSent >= (floorReference * 0.8).toInt()) &&
            loss < 2 && (rttMs < 0 || rttMs <= 250) && qlr != "cpu"
        } ?: false

        // No voting within 6″ of a change; two down votes drop a tier, four up votes raise one.
        val inCooldown = nowMs - lastChangeAt < 6_000
        /**
         * A change or camera switch (which also sets lastChangeAt) resets both tallies, so votes
         * never carry across a change and voting pauses for 6″.
         */
        if (inCooldown) { upVotes = 0; downVotes = 0 }
        else if (bwConsider) { downVotes++; upVotes = 0 }
        else { if (upgradeCond) { upVotes++ } else { upVotes = 0 }; downVotes = 0 }

        if (downVotes >= 2 && tierIdx > 0) { newIdx = tierIdx - 1; downVotes = 0; lastDownAt = nowMs }
        if (upVotes >= 4) { newIdx = tierIdx + 1; upVotes = 0 }
        /**
         * The cap wins over votes: above the cap the tier drops to it even with no down votes.
         */
        if (newIdx > capIdx) newIdx = capIdx
        // Lower audio bitrate under pressure or at the lowest tier.
        val audioReserve = if (bwConsider || newIdx == 0 || loss > 8) 24_000 else 40_000
        /**
         * Sender limits are reapplied only when the audio target actually changes.
         */
        if (audioReserve != audioTargetBps) {
            audioTargetBps = audioReserve
            pc?.let { applySenderLimits(it) }
        }

        // Ετικέτα ορίου: ο λόγος που περιορίζει την ποιότητα αποστολής.
        var limit = when {
            // The cap's reason is shown only when this sample drops the tier exactly to the cap.
            newIdx < tierIdx && capReason.isNotEmpty() && newIdx == capIdx -> capReason
            qlr == "cpu" || senderStall -> "cpu"
            qlr == "bandwidth" || bwConsider -> "bandwidth"
            tierIdx > capIdx -> capReason   // above the cap: keep the cap's reason
            fpsCam in 1 until (cur.fps * 0.6).toInt() -> "light"
            else -> ""
        }

        if (newIdx != tierIdx) {
            lastChangeAt = nowMs; tierIdx = newIdx
            val t = tiers[newIdx]
            Log.i(TAG, "adapt → ${t.h}p${t.fps} ${t.bps / 1000}k " +
                "(avail=$availKbps loss=$loss rtt=$rttMs qlr=$qlr txFps=$fpsSent cam=$fpsCam cap=$capIdx)")
            // A failed format change is ignored; the tier index and sender limits still move.
            runCatching { cam.changeCaptureFormat(t.w, t.h, t.fps) }
            pc?.let { applySenderLimits(it) }
        }
        /**
         * The state is emitted only when the tier height or limit label differs, which avoids
         * redundant updates.
         */
        if (_state.value.sendTier != tiers[tierIdx].h || _state.value.limit != limit) {
            update { it.copy(limit = limit, sendTier = tiers[tierIdx].h) }
        }
    }

    fun setMicEnabled(on: Boolean) {
        runCatching { audioTrack?.setEnabled(on) }
        Log.i(TAG, "mic=$on")
    }

    /** Απόδοση τηλεφώνου: παρακολουθεί τα encoded frames του τοπικού H.264/H.265 encoder. */
    private fun checkEncoderStall(activeCodec: String?, framesEncoded: Long) {
        // A null codec matches neither name, so the counter just resets.
        val is265 = activeCodec.equals("H265", ignoreCase = true)
        val latched = if (is265) _state.value.h265Stalled else _state.value.h264Stalled
        if (!video || !camEnabled || (!is265 && !activeCodec.equals("H264", ignoreCase = true)) ||
            !_state.value.connected || latched) {
            // The baseline keeps moving while ineligible, so the first counted sample never
            // compares against a stale frame count.
            stallSamples = 0; lastFramesEnc = framesEncoded; return
        }
        if (connectedAt == 0L) { lastFramesEnc = framesEncoded; return }
        // From 6″ after connecting: 5 samples without new frames mark the codec as stalled
        // so that the next calls fall back (H.265 → H.264, H.264 → VP8).
        if (System.currentTimeMillis() - connectedAt < 6_000) { lastFramesEnc = framesEncoded; return }
        stallSamples = if (framesEncoded <= 0 || framesEncoded == lastFramesEnc) stallSamples + 1 else 0
        lastFramesEnc = framesEncoded
        if (stallSamples >= 5) {
            // Return so that an H.265 stall never also latches H.264.
            if (is265) {
                Log.w(TAG, "H.265 encoder: κανένα καρέ για ~10″ (framesEncoded=$framesEncoded) → H.264 στις επόμενες κλήσεις")
                update {
                    it.copy(h265Stalled = true)
                }
                return
            }
            Log.w(TAG, "H.264 encoder: κανένα καρέ για ~10″ (framesEncoded=$framesEncoded) → VP8 στις επόμενες κλήσεις")
            update { it.copy(h264Stalled = true) }
        }
    }

    fun setCamEnabled(on: Boolean) {
        camEnabled = on
        runCatching { videoTrack?.setEnabled(on) }
        runCatching {
            val c = capturer
            if (on) c?.startCapture(1280, 720, 30) else c?.stopCapture()
        }
        // Όταν σβήνει η κάμερα, καθαρίζει ο τοπικός renderer (ο απλός VideoSink δεν έχει clearImage).
        if (!on) runCatching { (localSink as? SurfaceViewRenderer)?.clearImage() }
        Log.i(TAG, "cam=$on")
    }

    fun switchCamera(onDone: (Boolean?) -> Unit = {}): Boolean {
        val c = capturer ?: return false
        if (switching) {
            Log.i(TAG, "camera switch: ήδη σε εξέλιξη — αγνοείται")
            return false
        }
        switching = true
        lastChangeAt = System.currentTimeMillis()
        // Guard: without a switch callback within 5″, restart capture without dropping the call.
        val safety = scope.launch {
            delay(5_000)
            // The handler cancels this job. Whichever runs first clears switching, so onDone
            // normally fires once.
            if (switching) {
                Log.w(TAG, "camera switch: χωρίς απάντηση σε 5″ → επανεκκίνηση κάμερας")
                switching = false
                restartCapture()
                onDone(null)
            }
        }
        val ok = runCatching {
            c.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(front: Boolean) { safety.cancel(); switching = false; onDone(front) }
                override fun onCameraSwitchError(err: String?) { safety.cancel(); switching = false; onDone(null) }
            })
        }
        // If switchCamera throws, no handler fires, so the flag is cleared and onDone called here.
        // The true result means a switch was attempted, not that it succeeded.
        if (ok.isFailure) { safety.cancel(); switching = false; onDone(null) }
        return true
    }

    /** Rate-limited: capture restarts at most once every 8″. */
    private var lastCamRestartAt = 0L

    private fun restartCapture() {
        if (!video || !camEnabled || closed) return
        val now = System.currentTimeMillis()
        if (now - lastCamRestartAt < 8_000) return
        lastCamRestartAt = now
        val c = capturer ?: return
        val t = tiers[tierIdx]
        // Stop and start run on the engine scope, off the caller's thread.
        scope.launch {
            runCatching { c.stopCapture() }
            runCatching { c.startCapture(t.w, t.h, t.fps) }
        }
    }

    fun hangup() {
        // Bye is queued before closed is set and teardown begins. It runs on the companion's
        // scope, so its lifetime doesn't depend on this instance's scope.
        sendByeBestEffort()
        closed = true
        teardownAsync()
    }

    private fun sendByeBestEffort() {
        // Bye addresses the accepted call id once one exists, otherwise this side's own id.
        val peer = acceptedCallId ?: localCallId
        signalScope.launch {
            runCatching { link.send(P2PSignaling.bye(peer)) }
        }
    }

    fun dispose() { closed = true; teardownAsync() }

    companion object {
        private const val TAG = "HellasP2P"
        private val signalScope = CoroutineScope(
            SupervisorJob() + Dispatchers.IO,
        )
    }

}
