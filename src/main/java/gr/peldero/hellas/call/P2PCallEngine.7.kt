package gr.peldero.hellas.call

import android.util.Log
import gr.peldero.hellas.net.P2PSignal
import gr.peldero.hellas.net.P2PSignaling
import gr.peldero.hellas.net.candidateTypeOf
import gr.peldero.hellas.net.worstCandidateType
import gr.peldero.hellas.ui.UiPrefs
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import org.json.JSONObject

class P2PCallEngine(
    private val isCaller: Boolean,
) {
    private val localCallId: String = UUID.randomUUID().toString()
    @Volatile private var lastActivityMs = System.currentTimeMillis()

    private val _state = MutableStateFlow(P2PState())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private var pc: PeerConnection? = null
    @Volatile private var closed = false

    // ── ICE batch trickle: συγκέντρωση local candidates σε ένα μήνυμα ──
    private val iceOutbox = mutableListOf<Triple<String, String, Int>>()
    private var iceFlushJob: kotlinx.coroutines.Job? = null

    private var answerTimerJob: Job? = null
    @Volatile private var connectedAt = 0L
    @Volatile private var hevcForced = false

    // Κατάσταση της απομακρυσμένης περιγραφής· μια προσφορά restart που φτάνει
    // όσο εφαρμόζεται άλλη περιμένει στο pendingRestartOffer
    @Volatile private var pendingRestartOffer: Pair<P2PSignal, Int>? = null
    @Volatile private var remoteDescApplying = false
    @Volatile private var remoteDescSet = false
    @Volatile private var remoteH264Level = 0
    @Volatile private var remoteH265Level = 0

    private val seenLocalCandidates = mutableSetOf<String>()
    private val seenRemoteCandidates = mutableSetOf<String>()
    private val pendingRemoteIce = Collections.synchronizedList(mutableListOf<IceCandidate>())

    // Port spray: το πολύ 2 βάσεις ανά γενιά ICE· κάθε *Gen κρατά τη γενιά
    // στην οποία έγινε η αντίστοιχη ενέργεια
    @Volatile private var iceGen = 0
    private val sprayBases = ArrayList<IceCandidate>()
    @Volatile private var sprayedGen = -1
    @Volatile private var punchSentGen = -1
    @Volatile private var eligibleGen = -1
    @Volatile private var eligibleAt = 0L

    private fun applyPendingRestartOffer() {
        val p = pendingRestartOffer ?: return
        pendingRestartOffer = null
        if (!closed) setRemoteDescription(p.first, isOffer = true, iceRestart = true, rs = p.second)
    }

    private fun setRemoteDescription(sig: P2PSignal, isOffer: Boolean, iceRestart: Boolean = false, rs: Int = 0) {
        synchronized(this) {
            // One description at a time. While one is in flight, a restart offer is queued and a
            // later one replaces it, so only the newest waits. Any other duplicate offer or answer
            // is dropped.
            if (remoteDescApplying) {
                if (isOffer && iceRestart) {
                    pendingRestartOffer = sig to rs
                    Log.i(TAG, "νεότερη προσφορά restart rs=$rs σε αναμονή (εφαρμόζεται μετά την τρέχουσα)")
                } else {
                    Log.i(TAG, "αγνόηση διπλού ${if (isOffer) "offer" else "answer"} (σε εξέλιξη)")
                }
                return
            }
            remoteDescApplying = true
        }
        val type = if (isOffer) SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER
        // A remote description is applied once; after that only ICE-restart descriptions get
        // through. The applying flag must be cleared on every early return, or every later offer
        // and answer would be dropped.
        if (remoteDescSet && !iceRestart) { remoteDescApplying = false; return }   // idempotent
        val sdp = SessionDescription(type, sig.sdp)
        val pc = this.pc ?: run { remoteDescApplying = false; return }
        pc.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription?) {}
            override fun onSetSuccess() {
                remoteDescSet = true; remoteDescApplying = false
                remoteH264Level = CodecOrder.h264Level(sig.sdp)
                remoteH265Level = CodecOrder.h265Level(sig.sdp)
                Log.i(TAG, "remote video: ${CodecOrder.videoSummary(sig.sdp)}")
                if (hevcForced && type == SessionDescription.Type.ANSWER && remoteH265Level == 0) {
                    // Το HEVC επιβλήθηκε αλλά η απάντηση δεν διαφημίζει H.265
                    update { it.copy(hevcRejected = true) }
                }
                answerTimerJob?.cancel()
                update { it.copy(remoteDesc = true, status = if (isOffer) "Λήφθηκε πρόσκληση" else "Συνδέομαι…") }
                // Spray bases are cleared before the buffered candidates are flushed below, so the
                // new generation collects up to two fresh bases from them.
                if (iceRestart) {
                    // νέα γενιά ICE: καθάρισε τις βάσεις spray + αύξηση γενιάς
                    synchronized(sprayBases) { sprayBases.clear() }
                    iceGen++
                }
                Log.i(TAG, "remote description set (${if (isOffer) "offer" else "answer"}) — flush ${pendingRemoteIce.size} ICE")
                // Remote candidates can be added only once a remote description exists, so those
                // buffered by onRemoteIce are applied here, before any answer is created.
                flushRemoteIce()
                if (isOffer) createAnswerInternal(iceRestart, rs)
                if (!iceRestart) startIceTimer()
                queryCandidateTypes("remote-set")
                // Runs last, so a queued restart offer starts only after this one has fully
                // finished.
                applyPendingRestartOffer()
            }
            override fun onSetFailure(error: String?) {
                remoteDescApplying = false
                // A failed restart keeps the call and moves on to any queued offer. Only a failed
                // first description ends the call.
                if (iceRestart) {
                    Log.w(TAG, "setRemote(restart ${if (isOffer) "offer" else "answer"}) απέτυχε: $error")
                    applyPendingRestartOffer()
                } else fail("setRemote(${if (isOffer) "offer" else "answer"}): $error")
            }
            override fun onCreateFailure(error: String?) {}
        }, sdp)
    }

    private fun onLocalIce(c: IceCandidate) {
        lastActivityMs = System.currentTimeMillis()
        val candStr = c.sdp ?: return
        // Deduplication and the worst-type update happen before the policy check, so the state
        // also reflects candidates that are never sent.
        if (!seenLocalCandidates.add(candStr)) return  // dedup
        val t = candidateTypeOf(candStr)
        update {
            it.copy(localCandidateType = worstCandidateType(it.localCandidateType, t))
        }
        // μόνο όσα επιτρέπει το IcePolicy, και όχι μετά το κλείσιμο
        if (!IcePolicy.allowLocal(candStr) || closed) return
        // Δέσμη: το flush τρέχει 150ms μετά το πρώτο candidate της δέσμης
        synchronized(iceOutbox) {
            iceOutbox += Triple(c.sdp, c.sdpMid ?: "0", c.sdpMLineIndex)
            // Only the first candidate of a batch starts the timer. Later ones join the same
            // flush, 150ms after that first candidate.
            if (iceFlushJob?.isActive != true) iceFlushJob = scope.launch {
                delay(150); flushLocalIce()
            }
        }
    }

    private fun flushLocalIce() {
        val batch: List<Triple<String, String, Int>>
        // Copied and cleared under the lock, so candidates arriving during the send go into the
        // next batch.
        synchronized(iceOutbox) { batch = iceOutbox.toList(); iceOutbox.clear() }
        if (batch.isNotEmpty() && !closed) {
            Log.i(TAG, "ice batch ×${batch.size}")
            sendSignal(P2PSignaling.ices(batch, localCallId))
        }
    }

    private fun onRemoteIce(sig: P2PSignal) {
        lastActivityMs = System.currentTimeMillis()
        // A blank candidate returns from onRemoteIce itself.
        val cand = sig.candidate.ifBlank { return }
        val mid = sig.sdpMid.ifBlank { "0" }
        val ic = IceCandidate(mid, sig.sdpMLineIndex, cand)
        val t = candidateTypeOf(cand)
        update {
            it.copy(remoteCandidateType = worstCandidateType(it.remoteCandidateType, t))
        }
        if (!remoteDescSet) { pendingRemoteIce += ic; return }
        addRemoteIce(ic)
    }

    private fun addRemoteIce(cand: IceCandidate) {
        val sdpStr = cand.sdp ?: return
        if (!seenRemoteCandidates.add(sdpStr)) return  // dedup
        if (PortSpray.eligible(sdpStr)) {
            synchronized(sprayBases) {
                // At most two bases per ICE generation. Candidates arriving after that are still
                // added but are not sprayed from.
                if (sprayBases.size < 2) sprayBases += cand
            }
        }
        runCatching { pc?.addIceCandidate(cand) }
            .onFailure { Log.w(TAG, "addIceCandidate: ${it.message}") }
    }

    private fun maybeSprayPorts() {
        if (!UiPrefs.directMobile.value || closed) return
        if (_state.value.pairType != "relay" || sprayedGen == iceGen) return
        // τουλάχιστον 2s μετά τη σύνδεση
        if (connectedAt == 0L || System.currentTimeMillis() - connectedAt < 2000L) return
        val noBases = synchronized(sprayBases) { sprayBases.isEmpty() }
        if (noBases) return
        if (isCaller) {
            // Ο καλών στέλνει rtc.punch μία φορά ανά γενιά και ψεκάζει μετά από ~RTT/2
            if (punchSentGen == iceGen) return
            punchSentGen = iceGen
            sendSignal(JSONObject().put("t", "rtc.punch").put("cid", localCallId).put("g", iceGen))
            // An RTT of 300ms gives a 150ms delay. An RTT that is missing or outside 1..600 falls
            // back to 120, giving 60ms.
            val rtt = _state.value.rttMs.takeIf { it in 1..600 }
            val delayMs = (rtt ?: 120) / 2L
            Log.i(TAG, "punch: στέλνω rtc.punch γενιά=$iceGen, πυροβολώ σε ${delayMs}ms")
            scope.launch {
                delay(delayMs)
                doSpray("sync-caller")
            }
        } else {
            // Ο καλούμενος περιμένει το punch· χωρίς αυτό ψεκάζει μόνος του μετά από 5s
            val now = System.currentTimeMillis()
            // The first eligible call in a generation only records the time. A later call sprays
            // once more than 5s have passed without a punch.
            if (eligibleGen != iceGen) {
                eligibleGen = iceGen
                eligibleAt = now
                return
            }
            if (now - eligibleAt > 5000L) doSpray("fallback")
        }
    }

    private fun onPunch(gen: Int) {
        if (!UiPrefs.directMobile.value || isCaller) return
        // A punch for an older generation refers to bases that were cleared, so it is ignored.
        if (gen != iceGen) {
            Log.i(TAG, "punch: αγνόηση παλιάς γενιάς $gen (τρέχουσα $iceGen)")
            return
        }
        doSpray("sync-callee")
    }

    private fun doSpray(why: String) {
        if (closed || sprayedGen == iceGen || _state.value.pairType != "relay") return
        val bases = synchronized(sprayBases) { sprayBases.toList() }
        if (bases.isEmpty()) return
        // Marked before adding, so a second trigger in the same generation returns early.
        sprayedGen = iceGen
        var added = 0
        for (base in bases) {
            val sdpStr = base.sdp ?: continue
            for (synth in PortSpray.synthesize(sdpStr)) {
                // Synthesized candidates are recorded as seen, so a real candidate with the same
                // text trickled later is skipped.
                if (!seenRemoteCandidates.add(synth)) continue
                runCatching {
                    pc?.addIceCandidate(IceCandidate(base.sdpMid, base.sdpMLineIndex, synth))
                    // Counts only adds that did not throw.
                    added++
                }
            }
        }
        Log.i(TAG, "port spray ($why): +$added υποψήφιοι (${bases.size} μπλοκ των 64) γενιά=$iceGen")
    }

    private fun flushRemoteIce() {
        val pending = synchronized(pendingRemoteIce) { pendingRemoteIce.toList() }
        pendingRemoteIce.clear()
        for (cand in pending) addRemoteIce(cand)
    }

    companion object
}

private const val TAG = "HellasP2P"
