package gr.peldero.hellas.call

import android.util.Log
import gr.peldero.hellas.net.Turn
import gr.peldero.hellas.net.worstCandidateType
import gr.peldero.hellas.p2p.RtcFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import livekit.org.webrtc.VideoTrack

/**
 * P2P call engine: ICE restarts, TURN credential refresh, remote video and candidate pair stats.
 */
class P2PCallEngine(
    private val link: CallLink,
    private val video: Boolean
) {
    private val _state = MutableStateFlow(P2PState())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var pc: PeerConnection? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var remoteSink: CountingSink? = null
    @Volatile
    private var closed = false   // true once the call has failed or ended

    // TURN credentials are ephemeral, so they are refreshed before a restart offer.
    @Volatile
    private var turnCfg: Turn? = null
    private var cachedIce: List<PeerConnection.IceServer>? = null
    @Volatile
    private var turnFetchedAt = 0L
    @Volatile
    private var iceRestarts = 0
    @Volatile
    private var lastRestartOfferAt = 0L
    @Volatile
    private var restartSeq = 0

    companion object

    private fun restartIce(probe: Boolean): Boolean {
        if (closed) return false
        // Only non-probe restarts count toward the limit of 5, so probe restarts can still run
        // after it is reached.
        if (!probe && iceRestarts >= 5) {
            Log.w("HellasP2P", "ice restart: όριο 5 — δεν επιμένουμε (state=${_state.value.iceState})")
            update { it.copy(iceState = "Η σύνδεση χάθηκε") }
            return false
        }
        val c = pc ?: return false
        // A restart offer still waiting for its answer is not replaced within 4 s.
        val now = System.currentTimeMillis()
        // If reading the signaling state throws, ss is null and the 4 s wait below is skipped.
        val ss = runCatching { c.signalingState() }.getOrNull()
        if (ss == PeerConnection.SignalingState.HAVE_LOCAL_OFFER && now - lastRestartOfferAt < 4000) {
            Log.i("HellasP2P", "ice restart: προσφορά rs=$restartSeq σε εξέλιξη — αναμονή απάντησης")
            // Returning true tells the caller a restart is already under way, although no new
            // offer is made.
            return true
        }
        lastRestartOfferAt = now
        if (!probe) iceRestarts++
        restartSeq++
        val rs = restartSeq
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", video.toString()))
        }
        Log.i("HellasP2P", "ice restart #$iceRestarts rs=$rs")
        if (!probe) update { it.copy(iceState = "Επαναφορά σύνδεσης…", iceRestarts = iceRestarts) }
        // 1) refresh the ephemeral TURN credentials, 2) then create the offer.
        scope.launch {
            refreshTurnCredentials(c)
            if (closed || rs != restartSeq) return@launch   // superseded by a newer restart
            createRestartOffer(c, constraints, rs)
        }
        return true
    }

    private suspend fun refreshTurnCredentials(c: PeerConnection) {
        // Credentials younger than 10 minutes (600,000 ms) are reused. turnFetchedAt starts at 0,
        // so the first restart always fetches.
        if (System.currentTimeMillis() - turnFetchedAt < 10 * 60_000L) return
        // On failure the old configuration stays in place and the restart offer is still created
        // with it.
        val fresh = runCatching { link.turn() }.getOrNull() ?: run {
            Log.w("HellasP2P", "TURN refresh: αποτυχία — κρατάμε τα παλιά")
            return
        }
        turnCfg = fresh
        turnFetchedAt = System.currentTimeMillis()
        val ice = RtcFactory.iceServers(fresh)
        cachedIce = ice
        // A throw is folded into false. The result is only logged and never stops the offer.
        val ok = runCatching { c.setConfiguration(rtcConfiguration(ice)) }.getOrDefault(false)
        Log.i("HellasP2P", "TURN refresh: νέα credentials → setConfiguration=$ok")
    }

    private fun createRestartOffer(c: PeerConnection, constraints: MediaConstraints, rs: Int) {
        runCatching {
            c.createOffer(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription?) {
                    sdp?.let {
                        if (closed) return@let
                        // The tuned SDP is set locally and then sent, so both sides see the same
                        // description.
                        val tuned = SessionDescription(it.type, tuneSdp(it.description))
                        c.setLocalDescription(object : SdpObserver {
                            override fun onSetSuccess() {
                                // The offer carries rs, its restart sequence number.
                                if (!closed) link.sendOffer(tuned.description, rs)
                            }
                            override fun onSetFailure(error: String?) {
                                Log.w("HellasP2P", "restart setLocalDescription: $error")
                            }
                            override fun onCreateSuccess(sdp: SessionDescription?) {}
                            override fun onCreateFailure(error: String?) {}
                        }, tuned)
                    }
                }
                override fun onCreateFailure(error: String?) { Log.w("HellasP2P", "restart createOffer: $error") }
                override fun onSetSuccess() {}
                override fun onSetFailure(error: String?) {}
            }, constraints)
        }.onFailure { Log.w("HellasP2P", "restart: ${it.message}") }
    }

    private fun attachRemote(track: VideoTrack) {
        // A track reported again is ignored, so its sink is not added twice. With no sink yet, the
        // track is only stored.
        if (remoteVideoTrack === track) return
        remoteVideoTrack = track
        remoteSink?.let { track.addSink(it) }
        update { it.copy(remoteHasVideo = true) }
        Log.i("HellasP2P", "remote video track attached (sink=${remoteSink != null})")
    }

    /** Logs the pair's worst candidate type and merges the types into the state. */
    private fun applyPair(local: String, remote: String, src: String) {
        val worst = worstCandidateType(local, remote)
        // The "?" placeholders are used only in the log. The state gets the raw values.
        val l = local.ifBlank { "?" }; val r = remote.ifBlank { "?" }
        Log.i("HellasP2P", "pair local=$l remote=$r → $worst ($src)")
        update { it.copy(
            pairType = worst.ifBlank { it.pairType },
            localCandidateType = worstCandidateType(it.localCandidateType, local),
            remoteCandidateType = worstCandidateType(it.remoteCandidateType, remote), pairSource = src
        )}
    }

    /**
     * Reads the selected candidate pair from getStats() and records its address family
     * and candidate types.
     */
    private fun queryCandidateTypes(trigger: String) {
        runCatching {
            pc?.getStats { report ->
                runCatching {
                    val map = report.getStatsMap()
                    // Prefer a nominated pair, then one with state=succeeded.
                    var ip: String? = null; var rp: String? = null; var best = -1
                    for ((_, stats) in map) {
                        if (stats.type != "candidate-pair") continue
                        val m = stats.members
                        val nominated = m["nominated"] as? Boolean == true
                        val stateS = m["state"] as? String == "succeeded"
                        // A nominated pair ranks 2, a succeeded one ranks 1, and others rank 0 and
                        // are never picked. Because of the strict >, the first pair found at the
                        // top rank wins.
                        val rank = when { nominated -> 2; stateS -> 1; else -> 0 }
                        if (rank > best && rank > 0) {
                            best = rank
                            ip = m["localCandidateId"] as? String; rp = m["remoteCandidateId"] as? String
                        }
                    }
                    // The family is updated only when a pair was picked. A null rp shows as "?",
                    // e.g. "IPv4/?".
                    if (ip != null) {
                        val fam = "${candidateFamily(map, ip)}/${candidateFamily(map, rp)}"
                        Log.i("HellasP2P", "pair family local/remote=$fam ($trigger)")
                        update { it.copy(pairFamily = fam) }
                    }
                    val lType = candidateType(map, ip)
                    val rType = candidateType(map, rp)
                    // With no pair picked, both ids are null and both types are "", so this branch
                    // logs instead.
                    if (lType.isBlank() && rType.isBlank()) {
                        Log.i("HellasP2P", "stats: δεν βρέθηκε επιλεγμένο ζεύγος ($trigger)")
                    } else {
                        applyPair(lType, rType, "stats:$trigger")
                    }
                }
            }
        }.onFailure { Log.w("HellasP2P", "getStats: ${it.message}") }
    }

    /** Candidate type of the candidate with the given id, or "" if unknown. */
    private fun candidateType(map: Map<String, RTCStats>, id: String?): String =
        (id?.let { map[it] }?.members?.get("candidateType") as? String).orEmpty()

    /** Address family ("IPv4"/"IPv6") of the candidate with the given id, or "?" if unknown. */
    private fun candidateFamily(map: Map<String, RTCStats>, id: String?): String {
        // "address" is preferred and "ip" is the fallback.
        val addr = id?.let { map[it] }?.members?.let {
            (it["address"] ?: it["ip"]) as? String
        }.orEmpty()
        return when {
            addr.contains(':') -> "IPv6"   // IPv6 literal always has a colon
            addr.isNotBlank() -> "IPv4"
            else -> "?"
        }
    }

    internal fun fail(msg: String) {
        // Only the first call acts, so bye and teardown happen once.
        if (closed) return
        Log.w("HellasP2P", "αποτυχία P2P")
        sendByeBestEffort()
        update { it.copy(iceState = msg) }
        // Set before teardown. Pending SDP callbacks check closed and stop sending offers.
        closed = true
        teardownAsync()
    }

}
