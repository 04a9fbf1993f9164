package gr.peldero.hellas.call

import android.content.Context
import android.util.Log
import gr.peldero.hellas.net.P2PSignal
import gr.peldero.hellas.net.P2PSignaling
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import livekit.org.webrtc.PeerConnection
import org.json.JSONObject

/**
 * Οργανώνει ΜΙΑ P2P κλήση 1-1. Το state δημοσιεύεται σαν StateFlow, οπότε οποιαδήποτε οθόνη
 * μπορεί να το παρακολουθήσει ανεξάρτητα από τα άλλα κινητικά τμήματα.
 */
class P2PCallEngine(
    private val appContext: Context,
    val video: Boolean,
    private val isCaller: Boolean,
    private val selectedPeerId: String? = null,
    private val hooks: Hooks = Hooks(),
    // όριο αναμονής απάντησης για τον καλούντα (περιορίζεται σε 5–60 s)
    private val answerTimeoutMs: Long = 25_000L,
    val turnConfig: TurnConfig? = null,
) {
    data class Hooks(
        val onRemoteStreamNeeded: (opaque: Boolean) -> Unit = {},
        val onCallEnded: (hangupMsg: String) -> Unit = {},
        val onRemoteBusy: () -> Unit = {},
    )

    internal val localCallId: String = UUID.randomUUID().toString().replace("-", "")

    // Το αντίστοιχο peer όταν γνωστό
    internal var remotePeerId: String? = selectedPeerId

    private var pc: PeerConnection? = null

    private val link = CallLink(selectedPeerId)

    // internal state
    internal val _state = MutableStateFlow(P2PState(outgoing = isCaller))
    val state: StateFlow<P2PState> = _state
    /**
     * SupervisorJob keeps one failing timer or collector from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @Volatile
    internal var closed = false

    // τελευταίο τοπικό SDP offer, ξαναστέλνεται όσο δεν έχει έρθει απάντηση
    @Volatile internal var localOfferSdp: String? = null

    @Volatile
    private var remoteDescSet = false

    @Volatile
    private var restartSeq = 0

    private var answerTimerJob: Job? = null
    private var iceTimerJob: Job? = null
    private var iceRestartJob: Job? = null
    private var punchJob: Job? = null
    private var busyJob: Job? = null

    private fun startAnswerTimer() {
        answerTimerJob?.cancel()
        answerTimerJob = scope.launch {
            var totalMs = if (isCaller)
                // Only the caller's limit is configurable: 3 000 ms is raised to 5 000 and 90 000
                // is cut to 60 000. The callee always waits 25 s for an offer.
                answerTimeoutMs.coerceIn(5_000L, 60_000L) else 25_000L
            var elapsed = 0L
            var offerRetries = 0
            var lastOfferSentAt = 0L
            while (elapsed < totalMs && !closed) {
                // Seconds round down: 24 500 ms left shows as 24.
                update { it.copy(answerRemainingS = ((totalMs - elapsed) / 1000).toInt()) }
                delay(1000)
                elapsed += 1000
                // A remote description stops the timer without ending the call.
                if (remoteDescSet) return@launch
                // ο καλούμενος απαντά → μία παράταση 20 s
                if (isCaller && offerRetries == 0 && _state.value.remoteStage == "answering") {
                    // The caller gets one extension once the callee reports "answering". At
                    // elapsed 10 s with a 25 s limit, the limit becomes max(25 000, 30 000) = 30
                    // 000 ms. offerRetries only marks that this has happened.
                    totalMs = maxOf(totalMs, elapsed + 20_000L)
                    offerRetries = 1
                }
                // ο καλών ξαναστέλνει το offer κάθε 6 s
                if (isCaller && elapsed - lastOfferSentAt >= 6_000L) {
                    lastOfferSentAt = elapsed
                    localOfferSdp?.let {
                        Log.i(Tag, "επανάληψη offer (${elapsed / 1000}s)")
                        sendSignal(P2PSignaling.offer(it, localCallId, video))
                    }
                }
            }
            if (!remoteDescSet && !closed) {
                if (isCaller) {
                    Log.w(Tag, "καμία απάντηση σε ${totalMs / 1000}s → τέλος κλήσης")
                    sendByeBestEffort()
                    update {
                        it.copy(
                            ended = true,
                            hangupMsg = "Δεν απαντά"
                        )
                    }
                    closed = true
                    teardownAsync()
                } else {
                    Log.w(Tag, "καμία προσφορά σε ${totalMs / 1000}s")
                    fail("Δεν ήρθε προσφορά")
                }
            }
        }
    }

    private fun startIceTimer() {
        iceTimerJob?.cancel()
        iceTimerJob = scope.launch {
            var remaining = 25
            Log.i(Tag, "ICE timer start 25000ms")
            while (remaining > 0 && !closed) {
                update { it.copy(iceRemainingS = remaining) }
                delay(1000)
                remaining--
                if (_state.value.connected) return@launch
            }
            if (!_state.value.connected && !closed) {
                Log.w(
                    Tag,
                    "iceState=${_state.value.iceState} μετά 25000ms → αποτυχία"
                )
                fail("Το P2P δεν συνδέθηκε (${_state.value.iceState})")
            }
        }
    }

    private fun pollSignals() {
        scope.launch {
            link.signals.collect { json ->
                P2PSignaling.parse(json)?.let { handleSignal(it) }
            }
        }
    }

    // μόνο ο καλών στέλνει ring
    internal fun sendP2PRing() {
        if (!isCaller) return
        sendSignal(P2PSignaling.ring(localCallId, video))
    }

    internal fun sendSignal(body: JSONObject) {
        // The activity time is recorded even after closing, before the closed check.
        lastActivityMs = System.currentTimeMillis()
        if (closed) return
        // Send failures are swallowed, so a lost signal shows up only through the timers.
        runCatching { link.send(body) }
    }

    @Volatile
    private var lastActivityMs: Long = 0L

    internal fun handleSignal(sig: P2PSignal, iceRestart: Boolean = false, rs: Int = 0) {
        if (closed) return
        // Signals for any other call id are ignored.
        if (sig.call != localCallId) {
            return
        }
        Log.i(
            Tag,
            "signal kind=${sig.kind} iceRestart=$iceRestart"
        )
        when (sig.kind) {
            "offer" -> {
                if (isCaller) return
                setRemoteDescription(sig, isOffer = true, iceRestart = iceRestart, rs = rs)
            }

            "answer" -> {
                if (!isCaller) return
                if (iceRestart) {
                    val curRs = runCatching { pc?.signalingState() }.getOrNull()
                    // rs 0 is accepted as is. Any other value must match the latest restartSeq, so
                    // answers to older restarts are dropped.
                    if (rs != 0 && rs != restartSeq) {
                        Log.i(Tag, "αγνόηση παλιάς απάντησης restart rs=$rs (τρέχουσα $restartSeq)"); return
                    }
                    // A restart answer is applied only while our restart offer is still pending.
                    if (curRs != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                        Log.i(Tag, "αγνόηση απάντησης restart σε $curRs"); return
                    }
                }
                setRemoteDescription(sig, isOffer = false, iceRestart = iceRestart, rs = rs)
            }

            "ice" -> {
                // The main candidate goes first, then any bundled extras in order.
                onRemoteIce(sig); sig.extra.forEach(::onRemoteIce)
            }

            "progress" -> {
                if (!isCaller || remoteDescSet) return
                val prev = P2PSignaling.STAGES.indexOf(_state.value.remoteStage)
                // indexOf gives -1 for an unknown reason, so that reason never replaces the stage.
                // The stage only moves forward.
                val `cur` = P2PSignaling.STAGES.indexOf(sig.reason)
                if (cur > prev) update {
                    it.copy(remoteStage = sig.reason)
                }
            }

            "bye" -> {
                Log.i(Tag, "bye από τον συνομιλητή")
                update {
                    it.copy(
                        remoteHangup = true,
                        remoteHangupReason = sig.reason,
                        hangupMsg = "Ο άλλος τερμάτισε"
                    )
                }
                // The hangup state is published before closing, so observers see why the call
                // ended.
                closed = true
                teardownAsync()
            }

            "punch" -> {
                onPunch(sig.gen)
            }

            "restart" -> {
                // Only the caller restarts, and only after a remote description is set. A pending
                // restart job is cancelled first.
                if (!isCaller || !remoteDescSet) return
                Log.i(Tag, "αίτημα restart από τον δέκτη")
                iceRestartJob?.cancel()
                restartIce()
            }
        }
    }

    companion object {
        private const val Tag = "HellasP2P"
    }
}
