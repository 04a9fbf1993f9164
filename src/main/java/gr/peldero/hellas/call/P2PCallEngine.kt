/*
 * Runs one side of a peer-to-peer WebRTC call. start() fetches TURN settings through the CallLink
 * and builds the PeerConnection, or a guest connection that shares a host engine's factory and
 * tracks. It then creates the offer when calling and collects incoming signals, which handleSignal
 * routes by kind. Every change is published as a P2PState through the compare-and-set update().
 * Coroutine loops on one IO scope time out missing answers and ICE, tear down idle calls and,
 * while connected, sample getStats every 2 s to adapt the send tier, probe and spray. ICE restarts
 * are numbered by restartSeq, and every ending converges on one teardownAsync guarded by tornDown.
 */
package gr.peldero.hellas.call

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.PowerManager
import android.util.Log
import gr.peldero.hellas.net.P2PSignal
import gr.peldero.hellas.net.P2PSignaling
import gr.peldero.hellas.net.Turn
import gr.peldero.hellas.net.candidateTypeOf
import gr.peldero.hellas.net.worstCandidateType
import gr.peldero.hellas.p2p.RtcFactory
import gr.peldero.hellas.ui.UiPrefs
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import livekit.org.webrtc.AudioSource
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.Camera2Enumerator
import livekit.org.webrtc.CameraVideoCapturer
import livekit.org.webrtc.CandidatePairChangeEvent
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.DefaultVideoDecoderFactory
import livekit.org.webrtc.DefaultVideoEncoderFactory
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.HellasCamera2Capturer
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.IceCandidateErrorEvent
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RtpCapabilities
import livekit.org.webrtc.RtpParameters
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.RtpSender
import livekit.org.webrtc.RtpTransceiver
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.SurfaceViewRenderer
import livekit.org.webrtc.VideoSink
import livekit.org.webrtc.VideoSource
import livekit.org.webrtc.VideoTrack
import livekit.org.webrtc.audio.JavaAudioDeviceModule
import org.json.JSONException
import org.json.JSONObject

/**
 * Peer-to-peer call engine: one [PeerConnection] with local audio/video,
 * remote video rendering and ICE handling, exposing its progress as [state].
 */
class P2PCallEngine(
    private val appContext: Context,
    private val link: CallLink,
    /** true = we originated (our offer); false = we answered the peer's offer. */
    private val isCaller: Boolean,
    internal val video: Boolean,
    private val eglContext: EglBase.Context,
    private val answerTimeoutMs: Long = ANSWER_TIMEOUT_MS,
    private val preferH264: Boolean = true,
    private val preferH265: Boolean = true,
    private val h265Only: Boolean = false,
    private val videoPriority: Int = 0,
    private val host: P2PCallEngine? = null,
) {

    /** Video quality tier: resolution, frame rate and bitrate. */
    internal class Tier(val h: Int, val w: Int, val fps: Int, val bps: Int)

    /**
     * Holds the current call state. It is internal, so helper observers and handlers in the
     * package can call update() on it. The initial status depends only on the role, and
     * buildPeerConnection writes the same status again later.
     */
    internal val _state = MutableStateFlow(
        P2PState(status = if (isCaller) "Δημιουργία προσφοράς…" else "Αναμονή προσφοράς…")
    )
    val state: StateFlow<P2PState> = _state
    /**
     * Every background loop, timer and stats callback of the engine runs here. SupervisorJob keeps
     * one failed child from cancelling its siblings. Teardown cancels the whole scope, which also
     * stops jobs launched without a stored handle, such as the quality loop and signal collection.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** CallID of this attempt. */
    internal val localCallId: String = link.cid
    /**
     * Starts with the same id as localCallId and is not reassigned in this class, so
     * sendByeBestEffort addresses the bye to link.cid.
     */
    @Volatile private var acceptedCallId: String = link.cid
    val startedAt: Long = System.currentTimeMillis()
    private val callIdLock = Any()

    /**
     * The connection for this engine, set by buildPeerConnection or buildGuestPeerConnection and
     * cleared in teardown. Every use is a null-safe call, so callbacks that arrive after teardown
     * do nothing.
     */
    private var pc: PeerConnection? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var factory: PeerConnectionFactory? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var videoSender: RtpSender? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var audioSender: RtpSender? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var capturer: CameraVideoCapturer? = null
    /**
     * Stays null when the JavaAudioDeviceModule builder throws. The factory is then built without
     * an explicit audio module, and releaseMedia has nothing to release here.
     */
    private var adm: JavaAudioDeviceModule? = null

    private var localView: SurfaceViewRenderer? = null
    private var remoteView: SurfaceViewRenderer? = null
    /**
     * Internal, so other package code can see the local sink. It may be set before the video track
     * exists; buildPeerConnection then attaches it when it creates the track.
     */
    internal var localSink: VideoSink? = null
    /**
     * A CountingSink rather than the raw renderer, so each remote frame refreshes lastActivityMs
     * and the frame count in the state.
     */
    private var remoteSink: CountingSink? = null

    /**
     * Job handles are kept so each loop or timer can be cancelled before it is relaunched and
     * during teardown. Jobs that are not cancelled explicitly still end when the scope is
     * cancelled.
     */
    private var signallingJob: Job? = null
    private var answerTimerJob: Job? = null
    private var iceTimerJob: Job? = null
    private var iceRestartJob: Job? = null
    private var restartRetryJob: Job? = null
    private var failGiveUpJob: Job? = null
    private var frameLoggerJob: Job? = null
    private var watchdogJob: Job? = null
    private var netJob: Job? = null
    /**
     * The registrations are kept so unwatchNetwork can unregister exactly what watchNetwork
     * registered.
     */
    private var netCb: ConnectivityManager.NetworkCallback? = null
    private var cellCb: ConnectivityManager.NetworkCallback? = null

    /**
     * Checked by the loops, by signal sending and by the restart paths. It is set just before
     * teardownAsync so that late callbacks stop acting; setting it does not release anything by
     * itself.
     */
    @Volatile internal var closed = false
    /**
     * True from switchCamera until the switch completes or the 5 s guard fires. Meanwhile adapt
     * skips tier changes and the camera-freeze handler skips restarts.
     */
    @Volatile internal var switching = false
    /**
     * Set by a host's teardown while guests are still live, so that the last guestDone knows to
     * release the shared media.
     */
    @Volatile private var mediaReleasePending = false
    /**
     * Read by the answer timer, which re-sends it as an offer every 6 s while the caller waits.
     * While it is null, nothing is re-sent.
     */
    @Volatile internal var localOfferSdp: String? = null
    /**
     * Set when the first remote description is applied and never cleared. It gates candidate
     * buffering, restart handling and duplicate descriptions.
     */
    @Volatile private var remoteDescSet = false
    /**
     * Stops two remote descriptions from being applied at once. setRemoteDescription claims it
     * inside synchronized(this) and clears it in both SDP callbacks or on an early return.
     */
    @Volatile private var remoteDescApplying = false
    /**
     * H.264 and H.265 levels parsed from the last applied remote SDP. capIdx uses them to cap the
     * send tier, and createAnswerInternal needs a non-zero H.265 level before it forces HEVC.
     */
    @Volatile private var remoteH264Level = 0
    @Volatile private var remoteH265Level = 0
    /**
     * Internal flag that, like h265Only, makes the first answer try to restrict video to H.265.
     */
    @Volatile internal var peerH265Only = false
    /**
     * Set when h265Only is requested and HEVC is usable in both directions. If the applied answer
     * then advertises no H.265 level, hevcFallback is raised in the state.
     */
    @Volatile internal var hevcForced = false
    /**
     * Makes the HEVC capability log line appear at most once per engine.
     */
    private var hevcLogged = false

    /**
     * ICE generation, incremented each time a restart description is applied. Spray, punch and
     * callee-fallback bookkeeping each compare their own generation with it, so each action
     * happens once per generation.
     */
    @Volatile private var iceGen = 0
    /**
     * Counts non-probe ICE restarts against MAX_ICE_RESTARTS. It is reset on a network change and
     * on reconnecting more than RESTART_RESET_MS after the previous connection.
     */
    @Volatile private var iceRestarts = 0
    /**
     * Sequence number for restart offers. Restart answers carrying a different non-zero number are
     * ignored, and a pending restart coroutine aborts if a newer restart has started.
     */
    @Volatile private var restartSeq = 0
    /**
     * Time of the last restart offer. restartIce issues no new offer while the signalling state is
     * still HAVE_LOCAL_OFFER within RESTART_INFLIGHT_MS of this time.
     */
    @Volatile private var lastRestartOfferAt = 0L
    /**
     * Limits requestRestart to one call per 1.5 s.
     */
    private var lastRestartReqAt = 0L
    /**
     * Holds at most one restart offer, with its sequence number, that arrived while another remote
     * description was being applied. A newer offer replaces it.
     */
    @Volatile private var pendingRestartOffer: Pair<P2PSignal, Int>? = null
    /**
     * Time of the latest transition to connected. It drives the restart-counter reset and tells a
     * failure after a working connection apart from one that never connected.
     */
    @Volatile private var lastConnectedAt = 0L
    /**
     * When the callee first found the current generation eligible for spraying. The fallback spray
     * waits more than 5 s from this time for a punch.
     */
    @Volatile private var eligibleAt = 0L

    /**
     * Latest TURN configuration and the time it was fetched. A restart refreshes it only once it
     * is older than TURN_REFRESH_MS.
     */
    @Volatile private var turnCfg: Turn? = null
    @Volatile private var turnFetchedAt = 0L

    private val seenEvents = Collections.synchronizedSet(LinkedHashSet<String>())
    /**
     * SDP lines of local candidates already handled; duplicates reported by the connection are
     * dropped before batching.
     */
    private val seenLocalCandidates = Collections.synchronizedSet(LinkedHashSet<String>())
    // Remote candidates already queued, so duplicates are dropped.
    private val seenRemoteCandidates = Collections.synchronizedSet(LinkedHashSet<String>())
    // Remote ICE candidates held until the remote description is set.
    private val pendingRemoteIce = Collections.synchronizedList(ArrayList<IceCandidate>())

    /**
     * Time of the first transition to CONNECTED or COMPLETED. It is never reset, so later
     * reconnects keep the original value for the spray and encoder-stall delays.
     */
    @Volatile var connectedAt: Long = 0L
        private set
    /**
     * Refreshed by local and remote candidates, by sent signals and by remote frames. The watchdog
     * tears down an unconnected call when this value goes stale.
     */
    @Volatile private var lastActivityMs = System.currentTimeMillis()
    // Last ICE state logged, so unchanged states are not logged again.
    @Volatile private var lastIceLogged = ""

    init {
        Log.i(TAG, "engine created caller=$isCaller video=$video")
    }

    // Currently bound network.
    @Volatile private var curNet: Network? = null

    // Per-call statistics.
    private var stNet = ""
    /**
     * Per-call accumulators. accStats adds to them on each connected quality sample and
     * qualitySummary reads them; both methods are synchronized on the engine, so a summary never
     * sees a half-added sample.
     */
    private var stFpsSum = 0L
    private var stFpsN = 0
    private var stFreeze = 0
    private var stRttSum = 0L
    private var stRttN = 0
    private var stRttMax = 0
    private var stLossSum = 0.0
    private var stLossN = 0
    private var stLossMax = 0f
    private var stDirect = 0
    private var stRelay = 0
    /**
     * Sample counts keyed by received resolution (longer side first) and by sent tier height.
     * qualitySummary reports the most frequent key of each.
     */
    private val stRes = HashMap<String, Int>()
    private val stTx = HashMap<Int, Int>()
    private var lastFramesEnc = -1L          // encoded frame count at the previous sample (-1 = none yet)
    /**
     * Byte and packet totals from the previous stats sample. pollQuality turns the differences
     * into rates and a per-interval loss percentage.
     */
    private var lastTxBytes = 0L
    private var lastRxBytes = 0L
    private var lastLost = 0L
    private var lastRecv = 0L
    /**
     * Consecutive samples without new encoded frames; five of them latch the stall flag in
     * checkEncoderStall.
     */
    private var stallSamples = 0
    /**
     * Limits restartCapture to one restart per 8 s.
     */
    private var lastCamRestartAt = 0L

    /**
     * Send ladder indexed 0 to 3. tierIdx, capIdx and the adapt votes all use these indexes, and
     * applySenderLimits takes bitrate and frame rate from the current entry.
     */
    private val tiers = listOf(
        Tier(360, 640, 24, 450_000), Tier(540, 960, 30, 1_000_000),
        Tier(720, 1280, 30, 2_000_000),
        Tier(1080, 1920, 30, 3_000_000))
    // Starts at the 720p tier.
    @Volatile private var tierIdx = 2
    /**
     * Maximum audio bitrate used by applySenderLimits: AUDIO_MAX_BPS normally, 24 kbps under
     * pressure or at the lowest tier.
     */
    @Volatile private var audioTargetBps = AUDIO_MAX_BPS
    /**
     * Consecutive quality votes for adapt. Both counts are reset during a cool-down, and each is
     * reset by a sample that votes the other way.
     */
    private var upVotes = 0
    private var downVotes = 0
    /**
     * Time of the last vote-driven downgrade; upgrades are blocked for 20 s after it.
     */
    private var lastDownAt = 0L
    /**
     * Time of the last tier change or camera switch. adapt casts no votes within 6 s of it.
     */
    internal var lastChangeAt = 0L
    /**
     * Time of the previous stats sample, 0 before the first, so the first sample yields zero
     * rates.
     */
    private var lastQAt = 0L
    /**
     * Start of the current relayed stretch for maybeProbeDirect, or 0 when not relayed. probes
     * counts the direct-path probes made so far, and lastProbeAt holds the time of the latest one.
     */
    private var relaySince = 0L
    private var lastProbeAt = 0L
    private var probes = 0
    /**
     * Pair type seen by the previous adapt call and the time it last changed. Low-bandwidth and
     * sender-stall votes count only after 10 s on the same path.
     */
    private var lastPairType = ""
    private var pathSince = System.currentTimeMillis()
    /**
     * Mirrors the local camera toggle; the encoder-stall check and restartCapture do nothing while
     * it is off.
     */
    @Volatile private var camEnabled = video        // local camera toggle
    // Outgoing ICE candidates buffered before publishing.
    private val iceOutbox: MutableList<Triple<String, String, Int>> = ArrayList()
    /**
     * Pending flush of iceOutbox. A new flush is launched only when none is active, so candidates
     * arriving within 150 ms share one signal.
     */
    private var iceFlushJob: Job? = null
    /**
     * Up to two remote candidates eligible for port spraying, collected per ICE generation and
     * cleared when a restart description is applied.
     */
    private val sprayBases = ArrayList<IceCandidate>()
    /**
     * Generations in which spraying was done, the punch was sent and the callee's fallback clock
     * was started. Each equals iceGen once its action has happened in the current generation.
     */
    @Volatile private var sprayedGen = -1
    @Volatile private var punchSentGen = -1
    @Volatile private var eligibleGen = -1
    // Ensures teardown runs only once.
    private val tornDown = AtomicBoolean(false)
    /**
     * Number of live guest engines using this engine's factory and tracks. It changes only under
     * mediaLock, together with the release decision.
     */
    private val guests = AtomicInteger(0)
    private val mediaLock = Any()
    /**
     * ICE server list built on first use and replaced when TURN credentials are refreshed.
     */
    private var cachedIce: List<PeerConnection.IceServer>? = null

    // PeerConnection callbacks: signalling/ICE/connection state, local
    // candidates and remote tracks.
    private val observer = object : PeerConnection.Observer {
        override fun onSignalingChange(newState: PeerConnection.SignalingState?) {
            Log.i(TAG, "signalingState=$newState")
        }
        // Both the legacy and the standardized ICE state callbacks feed onIce, which logs only
        // when the state name changes, so a state reported twice is logged once.
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) = onIce(newState)
        override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState?) = onIce(newState)
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
            // The overall connection state is only recorded; connected and failed decisions come
            // from the ICE state in onIce.
            update { it.copy(connState = newState?.name ?: "") }
            Log.i(TAG, "connectionState=$newState")
        }
        override fun onIceConnectionReceivingChange(receiving: Boolean) {
            Log.i(TAG, "iceReceiving=$receiving")
        }
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
            Log.i(TAG, "iceGathering=$newState")
        }
        // Null candidates are ignored; each real candidate goes through dedup, policy and batching
        // in onLocalIce.
        override fun onIceCandidate(candidate: IceCandidate?) =
            candidate?.let { onLocalIce(it) } ?: Unit
        override fun onIceCandidateError(event: IceCandidateErrorEvent?) {
            Log.w(TAG, "iceCandidateError ${event?.errorCode}")
        }
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {
            Log.i(TAG, "iceCandidatesRemoved ${candidates?.size}")
        }
        override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent?) {
            // The connection reports the selected pair whenever it switches paths. The two
            // candidate types update pairType, which drives relay caps, probing and spraying.
            val p = event ?: return
            applyPair(
                candidateTypeOf(p.local?.sdp),
                candidateTypeOf(p.remote?.sdp),
                "pair",
            )
        }
        override fun onAddStream(stream: MediaStream?) {
            // Legacy Plan-B remote-video delivery.
            Log.i(TAG, "onAddStream (plan-b) videoTracks=${stream?.videoTracks?.size}")
            stream?.videoTracks?.forEach { t -> attachRemote(t!!) }
        }
        override fun onRemoveStream(stream: MediaStream?) = Unit
        override fun onDataChannel(channel: DataChannel?) {
            Log.i(TAG, "dataChannel ${channel?.label()}")
        }
        override fun onRenegotiationNeeded() {
            Log.i(TAG, "onRenegotiationNeeded")
        }
        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
            val t = receiver?.track()
            Log.i(TAG, "onAddTrack kind=${t?.kind()}")
            // onAddTrack and onTrack can both report the same video track; attachRemote ignores a
            // track it already holds.
            if (t is VideoTrack) attachRemote(t)
        }
        override fun onTrack(transceiver: RtpTransceiver?) {
            val t = transceiver?.receiver?.track()
            Log.i(TAG, "onTrack kind=${t?.kind()}")
            if (t is VideoTrack) attachRemote(t)
        }
    }

    /**
     * Remembers both views and attaches them to any tracks that already exist. Tracks created
     * later are attached at that point: the local one in buildPeerConnection, the remote one in
     * attachRemote.
     */
    fun attachRenderers(local: SurfaceViewRenderer?, remote: SurfaceViewRenderer?) {
        localView = local
        remoteView = remote
        if (local != null) {
            val sink: VideoSink = local
            localSink = sink
            videoTrack?.addSink(sink)
        }
        if (remote != null) {
            // The remote view is wrapped so that frame counting and activity tracking happen on
            // the frames it renders.
            val sink = countingSink(remote)
            remoteSink = sink
            remoteVideoTrack?.addSink(sink)
        }
    }

    // Wraps the renderer so each remote frame marks activity and updates the frame count.
    private fun countingSink(v: SurfaceViewRenderer): CountingSink =
        CountingSink(v) { frames, width, height ->
            lastActivityMs = System.currentTimeMillis()
            // Called by CountingSink with its frame count and the frame size. The published count
            // also lets the 3 s status logger start reporting once frames arrive.
            update { st -> st.copy(frames = frames) }
            Log.i(TAG, "remoteFrames=$frames ${width}x$height")
        }

    /**
     * Swaps which view shows the local track and which shows the remote one, and does nothing
     * until both views are attached. The old sinks are removed first so that no view receives two
     * tracks, and the remote target always gets a fresh CountingSink. Example: with swapped = true
     * the local track renders into remoteView and the remote track into localView; false restores
     * the original layout.
     */
    fun setSwapped(swapped: Boolean) {
        val localView = localView ?: return
        val remoteView = remoteView ?: return
        localSink?.let { sink -> runCatching { videoTrack?.removeSink(sink) } }
        remoteSink?.let { sink -> runCatching { remoteVideoTrack?.removeSink(sink) } }
        val localTarget = if (swapped) remoteView else localView
        val remoteTarget = if (swapped) localView else remoteView
        val sink: VideoSink = localTarget
        localSink = sink
        videoTrack?.addSink(sink)
        val remote = countingSink(remoteTarget)
        remoteSink = remote
        remoteVideoTrack?.addSink(remote)
    }

    /**
     * Launches the call's coroutines once. Setup runs strictly in order: TURN comes first because
     * the ICE server list is built from it, then the connection, which the tier choice, the offer
     * and signal handling all use.
     */
    fun start() {
        signallingJob = scope.launch {
            // A failed TURN fetch is not fatal. The connection is built without TURN and
            // turnFetchedAt stays 0, so the first restart tries the fetch again.
            turnCfg = runCatching { link.turn() }.getOrNull()
            if (turnCfg != null) turnFetchedAt = System.currentTimeMillis()
            Log.i("HellasP2P", "ICE turn config: ${if (turnCfg != null) "ok" else "χωρίς TURN"}")

            // Any exception while building, including a null connection from the factory, ends the
            // call through fail(). The failed flag in the state then stops the rest of setup.
            runCatching { buildPeerConnection() }.onFailure { e ->
                fail("Πρωτόκολλο P2P: ${e.message}")
            }
            if (_state.value.failed) return@launch

            // The starting tier comes from the current network profile and replaces the 720p
            // default.
            tierIdx = LinkProfile.initialTier(appContext)
            Log.i("HellasP2P", "αρχική βαθμίδα ${tiers[tierIdx].h}p για δίκτυο ${LinkProfile.describe(appContext)}")

            watchNetwork()                 // παρακολούθηση αλλαγής διεπαφής

            // Only the caller creates an offer; the callee waits for one through pollSignals. Both
            // roles run the answer timer, which for the callee is an offer-wait timer.
            if (isCaller) createOfferInternal()
            startAnswerTimer()
            pollSignals()
        }

        // Watchdog: αν δεν συνδεθεί μετά από 90s αδράνειας → teardown
        watchdogJob = scope.launch {
            // Polls every 5 s, so an unconnected call idle for more than 90 s ends within about 95
            // s, without sending a bye. Candidates, sent signals and remote frames all count as
            // activity, so a caller still re-sending its offer is not cut.
            while (isActive && !closed) {
                delay(5_000)
                val idleFor = System.currentTimeMillis() - lastActivityMs
                if (!_state.value.connected && idleFor > IDLE_TEARDOWN_MS) {
                    Log.w("HellasP2P", "watchdog: αδράνεια ${idleFor / 1000}s χωρίς σύνδεση → teardown")
                    closed = true
                    teardownAsync()
                    return@launch
                }
            }
        }

        // Frame-arrival diagnostics ανά 3s
        frameLoggerJob = scope.launch {
            // Diagnostic only: logs a status line every 3 s once the call is connected or frames
            // have arrived.
            while (isActive && !closed) {
                delay(3_000)
                val s = _state.value
                if (s.connected || s.frames > 0) {
                    Log.i("HellasP2P", "status iceState=${s.iceState} pair=${s.pairType.ifBlank { "?" }} " +
                        "frames=${s.frames} rx=${s.rxW}x${s.rxH}@${s.rxFps} " +
                        "rtt=${s.rttMs} loss=${s.lossPct}")
                }
            }
        }

        // Quality loop ανά 2s όσο είναι connected
        scope.launch {
            // Quality loop with no stored job; it ends when the scope is cancelled or closed is
            // set. Every 2 s while connected it samples stats, then considers a direct-path probe
            // and a port spray.
            while (isActive && !closed) {
                delay(2_000)
                if (_state.value.connected) {
                    pollQuality()
                    maybeProbeDirect()
                    maybeSprayPorts()
                }
            }
        }
    }

    /**
     * Reads a stats report asynchronously and turns it into connection metrics in the state. Byte
     * and packet counters are summed over all inbound and outbound RTP streams; resolution and
     * frame rate come from the video streams. Rates are the change since the previous sample
     * divided by the elapsed seconds. The sample then feeds accStats, adapt and the encoder-stall
     * check, in that order.
     */
    private fun pollQuality() {
        runCatching {
            pc?.getStats { report ->
                runCatching {
                // A value of -1 means not reported: rttMs without a succeeded nominated pair, and
                // txFps, srcFps and framesEnc without an outbound video stream.
                var rxW = 0; var rxH = 0; var rxFps = 0; var txW = 0; var txH = 0
                var rttMs = -1
                var jitterMs = 0; var availKbps = 0; var txFps = -1
                var srcFps = -1; var framesEnc = -1L
                var rxBytes = 0L; var txBytes = 0L
                var lost = 0L; var recv = 0L; var codecId = ""; var qlr = ""
                for (s in report.statsMap.values) {
                    val m = s.members
                    when (s.type) {
                        // Frame rate of the capture source, before encoding.
                        "media-source" -> if (m["kind"] == "video") m["framesPerSecond"]?.let { srcFps = numberOf(it).toInt() }
                        "inbound-rtp" -> {
                            // These are cumulative counters from the stats API, so only the
                            // differences between samples carry meaning.
                            rxBytes += numberOf(m["bytesReceived"]).toLong()
                            lost += numberOf(m["packetsLost"]).toLong()
                            recv += numberOf(m["packetsReceived"]).toLong()
                            // Video inbound streams supply resolution and frame rate. The other
                            // inbound stream supplies jitter, which arrives in seconds, so 0.012
                            // becomes 12 ms.
                            if (m["kind"] == "video") {
                                rxW = numberOf(m["frameWidth"]).toInt()
                                rxH = numberOf(m["frameHeight"]).toInt()
                                rxFps = numberOf(m["framesPerSecond"]).toInt()
                            } else jitterMs = (numberOf(m["jitter"]) * 1000).toInt()
                        }
                        "outbound-rtp" -> {
                            txBytes += numberOf(m["bytesSent"]).toLong()
                            if (m["kind"] == "video") {
                                txW = numberOf(m["frameWidth"]).toInt()
                                txH = numberOf(m["frameHeight"]).toInt()
                                txFps = numberOf(m["framesPerSecond"]).toInt()
                                framesEnc = numberOf(m["framesEncoded"]).toLong()
                                codecId = m["codecId"] as? String ?: ""
                                qlr = m["qualityLimitationReason"] as? String ?: ""
                            }
                        }
                        "candidate-pair" -> if (m["nominated"] == true && m["state"] == "succeeded") {
                            // Only the nominated, succeeded pair counts. RTT arrives in seconds
                            // (0.085 becomes 85 ms) and available bitrate in bits per second
                            // (1,500,000 becomes 1500 kbps).
                            m["currentRoundTripTime"]?.let { rttMs = (numberOf(it) * 1000).toInt() }
                            m["availableOutgoingBitrate"]?.let { availKbps = (numberOf(it) / 1000).toInt() }
                        }
                    }
                }
                // The outbound video codecId points at a codec stats entry whose mimeType supplies
                // the name, so video/H264 becomes H264. Without such an entry the codec is blank.
                val codec = ((report.statsMap[codecId]?.members?.get("mimeType")) as? String)
                    ?.substringAfter('/') ?: ""
                val now = System.currentTimeMillis()
                // Example: 250,000 more bytes received over a 2 s interval gives 250,000 × 8 /
                // 1000 / 2 = 1000 kbps. On the first sample dt is 0, so the rates are 0 and the
                // counters are only primed.
                val dt = if (lastQAt > 0) (now - lastQAt) / 1000.0 else 0.0
                val rxKbps = if (dt > 0) (((rxBytes - lastRxBytes) * 8 / 1000.0 / dt).toInt()).coerceAtLeast(0) else 0
                val txKbps = if (dt > 0) (((txBytes - lastTxBytes) * 8 / 1000.0 / dt).toInt()).coerceAtLeast(0) else 0
                lastRxBytes = rxBytes; lastTxBytes = txBytes; lastQAt = now
                // Negative deltas, for instance after a counter restarts, count as 0. Example: 5
                // packets lost and 95 received since the last sample gives 5 × 100 / 100 = 5 %
                // loss; no packets at all gives 0 %.
                val dLost = (lost - lastLost).coerceAtLeast(0); val dRecv = (recv - lastRecv).coerceAtLeast(0)
                lastLost = lost; lastRecv = recv
                val lossPct = if (dLost + dRecv > 0) dLost * 100f / (dLost + dRecv) else 0f
                update { it.copy(
                    rxW = rxW, rxH = rxH, rxFps = rxFps, txW = txW, txH = txH,
                    rttMs = rttMs, jitterMs = jitterMs,
                    lossPct = lossPct,
                    rxKbps = rxKbps, txKbps = txKbps, availKbps = availKbps, codec = codec
                ) }
                // Statistics accumulate only for samples taken while connected, read back from the
                // freshly updated state.
                if (_state.value.connected) accStats(_state.value)
                // adapt takes this sample's values directly; there, availKbps 0 and rttMs -1 mean
                // unknown.
                adapt(availKbps, lossPct, rttMs, qlr, txFps, srcFps)
                checkEncoderStall(codec, framesEnc)
                }
            }
        }
    }

    /**
     * Stats members arrive as boxed numbers of varying types; missing or non-numeric values count
     * as 0.
     */
    private fun numberOf(v: Any?) = (v as? Number)?.toDouble() ?: 0.0

    /**
     * Adds one sample to the per-call statistics. An RTT of -1 is skipped, but loss always counts,
     * so the loss count equals the number of calls and serves as the sample count. Resolution keys
     * put the longer side first, so 720x1280 and 1280x720 both count as 1280x720. A sample with 0
     * fps counts as a freeze. A relay pair counts as relayed and any other non-blank pair type as
     * direct.
     */
    @Synchronized private fun accStats(st: P2PState) {
        if (st.rttMs >= 0) { stRttSum += st.rttMs; stRttN++; if (st.rttMs > stRttMax) stRttMax = st.rttMs }
        stLossSum += st.lossPct; stLossN++; if (st.lossPct > stLossMax) stLossMax = st.lossPct
        if (video && st.remoteVideo) {
            if (st.rxW > 0 && st.rxH > 0)
                stRes.merge("${maxOf(st.rxW, st.rxH)}x${minOf(st.rxW, st.rxH)}", 1, Int::plus)
            stFpsSum += st.rxFps; stFpsN++
            if (st.rxFps == 0) stFreeze++
        }
        if (st.sendTier > 0) stTx.merge(st.sendTier, 1, Int::plus)
        if (st.pairType == "relay") stRelay++ else if (st.pairType.isNotBlank()) stDirect++
        if (st.network.isNotBlank()) stNet = st.network
    }

    /**
     * Builds the end-of-call quality record from the accumulators. Apart from samples and video,
     * keys appear only when they have data. RTT and fps averages are truncated to integers; loss
     * is rounded to two decimals, so a mean loss of 3.456 becomes 3.46. rx_res and tx_h are the
     * most frequent values, and direct_pct uses integer division, so 3 direct and 1 relayed
     * samples give 75.
     */
    @Throws(JSONException::class)
    @Synchronized fun qualitySummary(): JSONObject = JSONObject().apply {
        put("samples", stLossN)
        if (stRttN > 0) { put("rtt_avg", (stRttSum / stRttN).toInt()); put("rtt_max", stRttMax) }
        if (stLossN > 0) {
            put("loss_avg", Math.round(stLossSum / stLossN * 100) / 100.0)
            put("loss_max", Math.round(stLossMax * 100) / 100.0)
        }
        stRes.maxByOrNull { it.value }?.let { put("rx_res", it.key) }
        if (stFpsN > 0) { put("rx_fps", (stFpsSum / stFpsN).toInt()); put("freezes", stFreeze) }
        stTx.maxByOrNull { it.value }?.let { put("tx_h", it.key) }
        _state.value.codec.takeIf { it.isNotBlank() }?.let { put("codec", it) }
        if (stNet.isNotBlank()) put("net", stNet)
        if (stDirect + stRelay > 0) put("direct_pct", stDirect * 100 / (stDirect + stRelay))
        put("video", video)
    }

    // ── Capability-aware sender cap ──────────────────────────────────────
    // Ανώτατο tier αποστολής (0..3) και η αιτία του: thermal/battery,
    // relay με χαμηλό διαθέσιμο bitrate, ή όρια codec/level του peer.
    private fun capIdx(): Pair<Int, String> {
        // Checks run from the strongest constraint down, and the first match wins. Below Android Q
        // the thermal status counts as 0. Status 3 or more allows only 360p; status 2 or
        // power-save mode allows 540p; status 1 allows 720p. A relayed pair under 4000 kbps also
        // stops at 720p, as do VP8 always and H.264 or H.265 whenever the peer's level is below
        // 4.0 or this device cannot encode 1080p. Only the thermal and battery caps carry a
        // reason, which adapt shows as the limit label.
        val pm = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val thermal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pm != null) pm.currentThermalStatus else 0
        if (thermal >= 3) return 0 to "thermal"
        if (thermal >= 2) return 1 to "thermal"
        if (pm != null && pm.isPowerSaveMode) return 1 to "battery"
        if (thermal >= 1) return 2 to "thermal"
        if (_state.value.pairType == "relay" && _state.value.availKbps < 4000) return 2 to ""
        if (_state.value.codec.equals("H264", true) && (remoteH264Level < CodecOrder.LEVEL_4_0 || !H264Caps.canEncode1080)) return 2 to ""
        if (_state.value.codec.equals("VP8", true)) return 2 to ""
        if (_state.value.codec.equals("H265", true) && (remoteH265Level < CodecOrder.HEVC_LEVEL_4_0 || !HevcCheck.canEncode1080)) return 2 to ""
        return 3 to ""
    }

    /**
     * Runs on each 2 s quality sample and moves the send tier by voting. Two pressure votes in a
     * row drop a tier, and four clean samples with headroom raise one. The capability cap clamps
     * the result at once, without votes. A change reformats the camera and re-applies the sender
     * limits, and the state receives the sent height and a label naming what limits quality.
     */
    private fun adapt(
        availKbps: Int, loss: Float, rttMs: Int, qlr: String,
        fpsSent: Int, fpsCam: Int,
    ) {
        // Audio-only calls, closed engines and camera switches leave the tier alone. Without a
        // capturer (camera failed, or a guest using the host's track) nothing is adapted either.
        if (!video || closed || switching) return

        val cam = capturer ?: return

        // Ladder cap; with live guests it is at most tier 2 ("conf").
        val (capIdx0, capReason0) = capIdx()
        val guestsNow = guests.get()
        // Example: with one live guest and a device cap of 3, the cap becomes 2 with the reason
        // conf. A device cap already at 2 or below keeps its own reason.
        val capIdx = if (guestsNow > 0) minOf(capIdx0, 2) else capIdx0
        val capReason = if (guestsNow > 0 && capIdx0 > 2) "conf" else capReason0

        var newIdx = tierIdx
        val cur = tiers[tierIdx]

        // The path timer restarts whenever the ICE pair type changes.
        val nowMs = System.currentTimeMillis()
        val pathType = _state.value.pairType
        // The path clock restarts whenever the selected pair type changes, for instance from relay
        // to host after a probe.
        if (pathType != lastPairType) {
            lastPairType = pathType
            pathSince = nowMs
        }
        // Bandwidth and sender-stall signals count only after 10 s on one path. Example for lowBw
        // at the 720p tier: 2,000,000 × 0.6 / 1000 = 1200, so an available bitrate of 1 to 1199
        // kbps is low. A value of 0 means unknown and never counts.
        val pathFresh = nowMs - pathSince > 10_000

        // Available bandwidth well below the current tier's bitrate.
        val lowBw = pathFresh && availKbps in 1 until (cur.bps * 0.6 / 1000.0).toInt()

        // From tier 2 up, a sent frame rate far below the reference rate counts as CPU pressure.
        val floorReference = CamFps.reference(cur.fps, fpsCam)
        // Applies only from tier 2 up; an fpsSent of -1 (no outbound video stats) never matches.
        // Example: a reference of 30 fps gives a floor of 18, so 0 to 17 sent fps counts as a
        // stall.
        val senderStall = pathFresh && tierIdx >= 2 && fpsSent in 0 until (floorReference * 0.6).toInt()

        // Any sign of pressure is a vote to go down.
        val bwConsider = lowBw || senderStall || loss > 8 || qlr == "cpu"

        // Null at the top tier, so no upgrade votes accrue there. Example from 720p to 1080p:
        // max(2,000,000 × 0.9, 3,000,000 × 0.7) / 1000 gives max(1800, 2100) = 2100 kbps needed.
        // The upgrade also needs loss under 2 %, an RTT of at most 250 ms or unknown, sent fps of
        // at least 80 % of the reference, and 20 s since the last drop.
        val upgradeCond = tiers.getOrNull(tierIdx + 1)?.let { next ->
            // Cool-down after a drop, then headroom for both the current and the next tier.
            nowMs - lastDownAt > 20_000 &&
            availKbps >= maxOf((cur.bps * 0.9 / 1000.0).toInt(), (next.bps * 0.7 / 1000.0).toInt()) &&
            (fpsSent < 0 || fpsSent >= (floorReference * 0.8).toInt()) &&
            loss < 2 && (rttMs < 0 || rttMs <= 250) && qlr != "cpu"
        } ?: false

        // No voting within 6″ of a change; two down votes drop a tier, four up votes raise one.
        val inCooldown = nowMs - lastChangeAt < 6_000
        // Votes need consecutive samples. With 2 s sampling, two pressured samples in a row (about
        // 4 s) drop a tier, and four qualifying clean samples (about 8 s) raise one. A clean
        // sample that does not qualify for an upgrade resets the up count, and any sample in the
        // cool-down clears both counts.
        if (inCooldown) { upVotes = 0; downVotes = 0 }
        else if (bwConsider) { downVotes++; upVotes = 0 }
        else { if (upgradeCond) { upVotes++ } else { upVotes = 0 }; downVotes = 0 }

        // No drop is possible at tier 0, and the down votes keep accruing there. The cap is
        // applied afterwards, so a tier above the cap falls straight to it, for example from 1080p
        // to 540p when power-save mode turns on.
        if (downVotes >= 2 && tierIdx > 0) { newIdx = tierIdx - 1; downVotes = 0; lastDownAt = nowMs }
        if (upVotes >= 4) { newIdx = tierIdx + 1; upVotes = 0 }
        if (newIdx > capIdx) newIdx = capIdx
        // Lower audio bitrate under pressure or at the lowest tier.
        val audioReserve = if (bwConsider || newIdx == 0 || loss > 8) 24_000 else AUDIO_MAX_BPS
        // Audio limits are pushed to the senders only when the target changes. For example, the
        // first pressured sample drops the target from 40 kbps to 24 kbps, and it returns once a
        // clean sample above tier 0 arrives.
        if (audioReserve != audioTargetBps) {
            audioTargetBps = audioReserve
            pc?.let { applySenderLimits(it) }
        }

        // Ετικέτα ορίου: ο λόγος που περιορίζει την ποιότητα αποστολής.
        val limit = when {
            // A drop forced by a cap with a reason is labelled with that reason. Otherwise CPU
            // signals win over bandwidth signals, then a tier above the cap. Last comes a camera
            // delivering under 60 % of the tier's frame rate (1 to 17 fps at 30), which is
            // labelled light.
            newIdx < tierIdx && capReason.isNotEmpty() && newIdx == capIdx -> capReason
            qlr == "cpu" || senderStall -> "cpu"
            qlr == "bandwidth" || bwConsider -> "bandwidth"
            tierIdx > capIdx -> capReason   // above the cap: keep the cap's reason
            fpsCam in 1 until (cur.fps * 0.6).toInt() -> "light"
            else -> ""
        }

        // On a change, the new tier's capture format and sender limits are applied, and
        // lastChangeAt starts the 6 s vote cool-down. A failed format change is ignored.
        if (newIdx != tierIdx) {
            lastChangeAt = nowMs; tierIdx = newIdx
            val t = tiers[newIdx]
            Log.i(TAG, "adapt → ${t.h}p${t.fps} ${t.bps / 1000}k " +
                "(avail=$availKbps loss=$loss rtt=$rttMs qlr=$qlr txFps=$fpsSent cam=$fpsCam cap=$capIdx)")
            runCatching { cam.changeCaptureFormat(t.w, t.h, t.fps) }
            pc?.let { applySenderLimits(it) }
        }
        // Skips the state update when neither the sent height nor the label has changed.
        if (_state.value.sendTier != tiers[tierIdx].h || _state.value.limit != limit) {
            update { it.copy(limit = limit, sendTier = tiers[tierIdx].h) }
        }
    }

    /**
     * Mutes by disabling the local audio track, which stays attached to its sender; failures are
     * ignored.
     */
    fun setMicEnabled(on: Boolean) {
        runCatching { audioTrack?.setEnabled(on) }
        Log.i(TAG, "mic=$on")
    }

    /** Απόδοση τηλεφώνου: παρακολουθεί τα encoded frames του τοπικού H.264/H.265 encoder. */
    private fun checkEncoderStall(activeCodec: String?, framesEncoded: Long) {
        // Watches the local H.264 or H.265 encoder through the framesEncoded counter, sampled
        // every 2 s. Any other codec, an audio-only call, the camera being off, no connection or
        // an already latched flag resets the count instead.
        val is265 = activeCodec.equals("H265", ignoreCase = true)
        val latched = if (is265) _state.value.h265Stalled else _state.value.h264Stalled
        if (!video || !camEnabled || (!is265 && !activeCodec.equals("H264", ignoreCase = true)) ||
            !_state.value.connected || latched) {
            stallSamples = 0; lastFramesEnc = framesEncoded; return
        }
        // Before the first connection, and for 6 s after it, only the baseline counter is updated,
        // so start-up does not count as a stall.
        if (connectedAt == 0L) { lastFramesEnc = framesEncoded; return }
        // From 6″ after connecting: 5 samples without new frames mark the codec as stalled
        // so that the next calls fall back (H.265 → H.264, H.264 → VP8).
        if (System.currentTimeMillis() - connectedAt < 6_000) { lastFramesEnc = framesEncoded; return }
        // A sample counts when the counter has not moved or is missing (0 or -1). Example: five
        // unchanged samples at 2 s intervals, about 10 s, latch the flag; one new frame resets the
        // count to 0.
        stallSamples = if (framesEncoded <= 0 || framesEncoded == lastFramesEnc) stallSamples + 1 else 0
        lastFramesEnc = framesEncoded
        // Only a state flag is latched; the current call keeps its codec.
        if (stallSamples >= 5) {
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

    /**
     * Toggles both the track and the camera. Turning the camera back on restarts capture at the
     * fixed VIDEO_WIDTH x VIDEO_HEIGHT and VIDEO_FPS, not at the current tier's format. The
     * camEnabled flag also pauses the stall check and restartCapture.
     */
    fun setCamEnabled(on: Boolean) {
        camEnabled = on
        runCatching { videoTrack?.setEnabled(on) }
        runCatching {
            val c = capturer
            if (on) c?.startCapture(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FPS) else c?.stopCapture()
        }
        // Όταν σβήνει η κάμερα, καθαρίζει ο τοπικός renderer (ο απλός VideoSink δεν έχει clearImage).
        if (!on) runCatching { (localSink as? SurfaceViewRenderer)?.clearImage() }
        Log.i(TAG, "cam=$on")
    }

    /**
     * Returns false only when there is no capturer or a switch is already running. Otherwise it
     * returns true and reports the outcome through onDone, which receives null after a thrown
     * switch call or after the 5 s guard. lastChangeAt is set so that adapt pauses voting while
     * the camera changes.
     */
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
            if (switching) {
                Log.w(TAG, "camera switch: χωρίς απάντηση σε 5″ → επανεκκίνηση κάμερας")
                switching = false
                restartCapture()
                onDone(null)
            }
        }
        val ok = runCatching {
            c.switchCamera(SwitchCameraHandler(safety, this, onDone))
        }
        // If switchCamera itself throws, the guard is cancelled and the switch ends at once with
        // onDone(null).
        if (ok.isFailure) { safety.cancel(); switching = false; onDone(null) }
        return true
    }

    /**
     * Restarts the camera at the current tier's format, at most once per 8 s and only for an open
     * video call with the camera on. The restart itself runs in a coroutine.
     */
    internal fun restartCapture() {
        if (!video || !camEnabled || closed) return
        val now = System.currentTimeMillis()
        if (now - lastCamRestartAt < 8_000) return
        lastCamRestartAt = now
        val c = capturer ?: return
        val t = tiers[tierIdx]
        scope.launch { restartCameraCapture(t, c) }
    }

    /**
     * The bye goes out on the companion signalScope, which teardown does not cancel, so it can
     * still complete after this engine's scope is cancelled.
     */
    fun hangup() {
        sendByeBestEffort()
        closed = true
        teardownAsync()
    }

    private fun sendByeBestEffort() {
        val peer = acceptedCallId ?: localCallId
        signalScope.launch {
            runCatching { link.send(P2PSignaling.bye(peer)) }
        }
    }

    /**
     * Ends the call locally without sending a bye, unlike hangup.
     */
    fun dispose() { closed = true; teardownAsync() }

    /**
     * Builds the list on first use; later calls reuse it until a TURN refresh replaces it.
     */
    private fun iceServers(): List<PeerConnection.IceServer> = cachedIce ?: buildIce()

    private fun buildIce(): List<PeerConnection.IceServer> {
        val cfg = turnCfg
        val list = RtcFactory.iceServers(cfg)
        cachedIce = list
        Log.i("HellasP2P", "ICE: ${list.size} servers (TURN=${cfg != null})")
        return list
    }

    /**
     * Unified Plan with max bundle puts all media on one transport. Continual gathering keeps
     * producing candidates after network changes, and IPv6 is disabled on Wi-Fi. Setting the
     * candidate pool size is wrapped, so a failure there does not stop the rest of the
     * configuration.
     */
    private fun rtcConfiguration(ice: List<PeerConnection.IceServer>) =
        PeerConnection.RTCConfiguration(ice).apply {
            runCatching { iceCandidatePoolSize = 1 }
            iceTransportsType = PeerConnection.IceTransportsType.ALL
            disableIPv6OnWifi = true
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }

    /**
     * Runs on the signalling coroutine from start(), and any exception it throws reaches start(),
     * which fails the call. A guest engine branches off here and never builds its own factory or
     * media.
     */
    private fun buildPeerConnection() {
        RtcFactory.initialize(appContext)

        host?.let { buildGuestPeerConnection(it); return }

        // A failing audio-module builder yields null instead of an exception. Hardware echo
        // cancelling and noise suppression are enabled only where the device reports them.
        val builtModule: JavaAudioDeviceModule? = runCatching {
            JavaAudioDeviceModule.builder(appContext)
                .setUseHardwareAcousticEchoCanceler(JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported())
                .setUseHardwareNoiseSuppressor(JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported())
                .setUseLowLatency(true)
                .createAudioDeviceModule()
        }.getOrNull()
        adm = builtModule

        val f = PeerConnectionFactory.builder()
            .setOptions(PeerConnectionFactory.Options().apply {
                networkIgnoreMask = 1 shl 4
            })
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglContext))
            .apply { builtModule?.let { setAudioDeviceModule(it) } }
            .createPeerConnectionFactory()
        factory = f

        // A null result from createPeerConnection becomes an exception here, which start() turns
        // into a call failure.
        val localPc = f.createPeerConnection(rtcConfiguration(iceServers()), observer)
            ?: error("createPeerConnection = null")
        pc = localPc
        Log.i("HellasP2P", "pc created")

        // Requests software echo cancellation, noise suppression, automatic gain and high-pass
        // filtering for the microphone.
        val audioConstraints = MediaConstraints().apply {
            mandatory += MediaConstraints.KeyValuePair("googEchoCancellation", "true")
            mandatory += MediaConstraints.KeyValuePair("googNoiseSuppression", "true")
            mandatory += MediaConstraints.KeyValuePair("googAutoGainControl", "true")
            mandatory += MediaConstraints.KeyValuePair("googHighpassFilter", "true")
        }
        val aSource = f.createAudioSource(audioConstraints)
        val aTrack = f.createAudioTrack(AUDIO_LABEL, aSource)
        audioSource = aSource
        audioTrack = aTrack
        // Audio and video are added under one stream id. The returned senders are kept for hold
        // and for sender limits.
        audioSender = localPc.addTrack(aTrack, listOf("hellas-p2p"))

        // The video track exists before the camera starts, so a local sink attached earlier
        // through attachRenderers is connected here. If the camera fails, the call goes on with
        // localVideo false.
        if (video) {
            val vSource = f.createVideoSource(false)
            val vTrack = f.createVideoTrack(VIDEO_LABEL, vSource)
            videoSource = vSource
            videoTrack = vTrack
            videoSender = localPc.addTrack(vTrack, listOf("hellas-p2p"))
            localSink?.let { vTrack.addSink(it) }
            startCamera(vSource)
        }

        update {
            it.copy(
                status = if (isCaller) "Δημιουργία προσφοράς…" else "Αναμονή προσφοράς…",
            )
        }
    }

    /**
     * Opens the first front-facing camera, or else the first camera of any kind, and starts it at
     * 1280x720, 30 fps, regardless of the starting tier. With no camera, or after any exception,
     * capturer stays null, which also disables adapt; only an exception sets localVideo false.
     */
    private fun startCamera(videoSource: VideoSource) {
        runCatching {
            val engine = this
            val enumerator = Camera2Enumerator(appContext)
            val names = enumerator.deviceNames
            if (names.isEmpty()) { Log.w("HellasP2P", "καμία κάμερα"); return@runCatching }
            val camera = names.firstOrNull { enumerator.isFrontFacing(it) } ?: names.first()
            Log.i("HellasP2P", "camera=$camera (front=${enumerator.isFrontFacing(camera)}) names=${names.joinToString()}")
            val capturer = HellasCamera2Capturer(
                appContext, camera,
                object : CameraVideoCapturer.CameraEventsHandler {
                    override fun onCameraError(error: String) { Log.w("HellasP2P", "camera error: $error") }
                    override fun onCameraDisconnected() { Log.w("HellasP2P", "camera disconnected") }
                    override fun onCameraFreezed(error: String) {
                        Log.w("HellasP2P", "camera frozen: $error → επανεκκίνηση κάμερας")
                        // A frozen camera is restarted unless a switch is underway, because the
                        // switch path has its own 5 s restart guard.
                        if (!engine.switching) engine.restartCapture()
                    }
                    override fun onCameraOpening(cameraName: String) { Log.i("HellasP2P", "camera opening: $cameraName") }
                    override fun onFirstFrameAvailable() {
                        Log.i("HellasP2P", "camera first frame")
                        engine.update { it.copy(localVideo = true) }
                    }
                    override fun onCameraClosed() { Log.i("HellasP2P", "camera closed") }
                },
            )
            val helper = SurfaceTextureHelper.create("HellasP2PCapture", eglContext)
            capturer.initialize(helper, appContext, videoSource.capturerObserver)
            capturer.startCapture(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FPS)
            this.capturer = capturer
            surfaceTextureHelper = helper
            // localVideo is set as soon as capture starts, and again on the first frame.
            update { it.copy(localVideo = true) }
        }.onFailure {
            Log.w("HellasP2P", "camera failed (φωνητική μόνο): ${it.message}")
            update { st -> st.copy(localVideo = false) }
        }
    }

    private fun withStartBitrate(sdp: String): String {
        if (!video) return sdp
        val targetKbps = (tiers[tierIdx].bps * 0.6 / 1000).toInt().coerceIn(300, 2500)
        val lines = sdp.split("\r\n").toMutableList()
        val videoPts = Regex("a=rtpmap:(\\d+) (H264|VP8|VP9|AV1)/90000", RegexOption.IGNORE_CASE)
            .findAll(sdp).map { it.groupValues[1] }.toList()
        for (pt in videoPts) {
            val i = lines.indexOfFirst { it.startsWith("a=fmtp:$pt ") }
            if (i >= 0) {
                if (!lines[i].contains("x-google-start-bitrate")) lines[i] = "${lines[i]};x-google-start-bitrate=$targetKbps"
            } else {
                val r = lines.indexOfFirst { it.startsWith("a=rtpmap:$pt ") }
                if (r >= 0) lines.add(r + 1, "a=fmtp:$pt x-google-start-bitrate=$targetKbps")
            }
        }
        return lines.joinToString("\r\n")
    }

    /**
     * Rewrites a local SDP before it is set. When H.264 is preferred and 1080p decoding is
     * available, CodecOrder raises the advertised H.264 level. The Opus fmtp line is then
     * normalised: the FEC, stereo, bitrate, CBR and DTX parameters are removed, others such as
     * minptime are kept, and the fixed set is appended. That set is mono, in-band FEC, 40 kbps
     * average, variable bitrate and no DTX. A missing fmtp line is inserted after the rtpmap.
     * Without an Opus rtpmap only the H.264 change applies.
     */
    private fun tuneSdp(sdp0: String): String {
        val sdp = if (preferH264 && H264Caps.canDecode1080) CodecOrder.raiseH264Level(sdp0) else sdp0
        val pt = Regex("a=rtpmap:(\\d+) opus/48000").find(sdp)?.groupValues?.get(1) ?: return sdp
        val lines = sdp.split("\r\n").toMutableList()
        val fmtpIdx = lines.indexOfFirst { it.startsWith("a=fmtp:$pt ") }
        if (fmtpIdx < 0) {
            val r = lines.indexOfFirst { it.startsWith("a=rtpmap:$pt ") }
            if (r >= 0) lines.add(r + 1, "a=fmtp:$pt useinbandfec=1;stereo=0;sprop-stereo=0;maxaveragebitrate=40000;cbr=0;usedtx=0;useinbandfec=1")
        } else {
            val keep = lines[fmtpIdx].removePrefix("a=fmtp:$pt ").split(";")
                .map { it.trim() }
                .filter { it.isNotBlank() && !it.startsWith("useinbandfec") && !it.startsWith("stereo") &&
                    !it.startsWith("sprop-stereo") && !it.startsWith("maxaveragebitrate") &&
                    !it.startsWith("cbr") && !it.startsWith("usedtx") }
            lines[fmtpIdx] = "a=fmtp:$pt ${(keep + "useinbandfec=1;stereo=0;sprop-stereo=0;maxaveragebitrate=40000;cbr=0;usedtx=0;useinbandfec=1".split(";")).joinToString(";")}"
        }
        return lines.joinToString("\r\n")
    }

    /**
     * HEVC counts as usable only when the factory lists H265 for both sending and receiving. A
     * missing factory or a query that throws counts as no.
     */
    private fun canSendRecvHevc(): Boolean {
        val f = factory ?: return false
        val sendHevc = runCatching { f.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO).codecs }
            .getOrNull().orEmpty().any { it.name.equals("H265", true) }
        if (!sendHevc) return false
        return runCatching { f.getRtpReceiverCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO).codecs }
            .getOrNull().orEmpty().any { it.name.equals("H265", true) }
    }

    /**
     * Restricts every video transceiver to the list CodecOrder.onlyHevc builds from receiver
     * capabilities. Returns false when HEVC cannot be both sent and received, or when that list
     * lacks H265. Failures on individual transceivers are only logged.
     */
    private fun forceHevc(conn: PeerConnection): Boolean {
        val f = factory ?: return false
        if (!canSendRecvHevc()) return false
        val vid = MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
        val caps = runCatching { f.getRtpReceiverCapabilities(vid).codecs }.getOrNull().orEmpty()
        val only = CodecOrder.onlyHevc(caps) { it.name }
        if (only.none { it.name.equals("H265", true) }) return false
        for (t in conn.transceivers) {
            if (t.mediaType != vid) continue
            val r = runCatching { t.setCodecPreferences(only) }
            Log.i(TAG, "codecPrefs VIDEO: ΜΟΝΟ H.265 (${only.joinToString { it.name }}) → ${r.exceptionOrNull()?.message ?: "ok"}")
        }
        return true
    }

    /**
     * Orders codecs on the offerer's transceivers before createOffer. Audio puts RED first when
     * available. Video puts H.265 first when it is offered and usable, handles H.264 according to
     * preferH264, and keeps the SDK order when neither is possible. With h265Only, usable HEVC
     * sets hevcForced; otherwise hevcFallback is raised.
     */
    private fun applyCodecPreferences(conn: PeerConnection) {
        val f = factory ?: return
        // Ήχος: πρώτα RED
        applyPrefs(conn, f, MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) { caps ->
            if (caps.any { it.name.equals("red", true) }) CodecOrder.preferRed(caps) { it.name }
            else { Log.w(TAG, "codecPrefs: χωρίς RED ήχου"); null }
        }
        if (video && !hevcLogged) {
            hevcLogged = true
            val vid = MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
            val send = runCatching { f.getRtpSenderCapabilities(vid).codecs.map { it.name }.distinct() }.getOrNull()
            val recv = runCatching { f.getRtpReceiverCapabilities(vid).codecs.map { it.name }.distinct() }.getOrNull()
            Log.i(TAG, "HEVC έλεγχος: webrtc send=$send recv=$recv · MediaCodec ${HevcCheck.summary()}")
        }
        val canHevc = canSendRecvHevc()
        if (video && h265Only) {
            if (canHevc) {
                hevcForced = true
            } else {
                Log.w(TAG, "Μόνο H.265: αυτό το κινητό δεν στέλνει H.265 → H.264")
                update { it.copy(hevcFallback = true) }
            }
        }
        // H.265 is offered when it is preferred or required and is usable in both directions.
        val offerHevc = (preferH265 || h265Only) && canHevc
        // Βίντεο: H.265 ή H.264 μπροστά, αλλιώς μένει η σειρά του SDK
        if (video && (preferH264 || offerHevc)) {
            applyPrefs(conn, f, MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) { caps ->
                val hasHevc = offerHevc && caps.any { it.name.equals("H265", true) }
                // With no H.265 to offer and no H.264, the builder returns null, which leaves the
                // SDK order in place.
                if (!hasHevc && caps.none { it.name.equals("H264", true) }) {
                    Log.w(TAG, "codecPrefs: χωρίς H.265/H.264 → VP8")
                    return@applyPrefs null
                }
                // With preferH264, CodecOrder moves H.264 forward; otherwise H.264 is removed from
                // the list. H.265 then goes first or last.
                val l = if (preferH264) CodecOrder.preferH264(caps, { it.name }, { it.parameters ?: emptyMap() })
                else CodecOrder.withoutName(caps, "H264") { it.name }
                if (hasHevc) CodecOrder.preferHevc(l) { it.name } else CodecOrder.hevcLast(l) { it.name }
            }
        }
    }

    /**
     * Applies one ordered list to every transceiver of the given media type. The list is built
     * from receiver capabilities. A null result from build leaves the transceivers untouched. The
     * log line names the first three codecs, each with its profile-level-id when present.
     */
    private fun applyPrefs(
        conn: PeerConnection, f: PeerConnectionFactory, type: MediaStreamTrack.MediaType,
        build: (List<RtpCapabilities.CodecCapability>) -> List<RtpCapabilities.CodecCapability>?
    ) {
        val caps = runCatching { f.getRtpReceiverCapabilities(type) }.getOrNull()?.codecs.orEmpty()
        val ordered = build(caps) ?: return
        for (t in conn.transceivers) {
            if (t.mediaType != type) continue
            // "codec/profile-level-id" for the first three codecs
            val kinds = ordered.take(3).joinToString { c ->
                val profile = c.parameters?.get("profile-level-id")
                c.name + (if (profile != null) "/$profile" else "")
            }
            val res = runCatching { t.setCodecPreferences(ordered) }
            val status = res.exceptionOrNull()?.message
                ?: if (res.getOrNull()?.isError == true) "error" else "ok"
            Log.i(TAG, "codecPrefs ${type.name}: $kinds → $status")
        }
    }

    /**
     * Writes the current limits into every sender's encodings; adapt calls it on tier and audio
     * changes. Example for video: at the 1080p tier on a relayed path, maxBitrate is
     * min(3,000,000, 2,000,000) = 2,000,000, with minBitrate 120,000 and maxFramerate 30; a direct
     * path gets the tier's full 3,000,000. Audio encodings get audioTargetBps as maximum and 16
     * kbps as minimum. Senders without a track or without encodings are skipped, and a rejected
     * setParameters is only logged.
     */
    internal fun applySenderLimits(conn: PeerConnection) {
        for (sender in conn.senders) {
            val kind = sender.track()?.kind() ?: continue
            val params = sender.parameters
            if (params == null || params.encodings.isEmpty()) continue
            for (enc in params.encodings) {
                if (kind == "video") {
                    val tier = tiers[tierIdx]
                    // Relayed paths are capped at 2 Mbps
                    enc.maxBitrateBps = if (_state.value.pairType == "relay") minOf(tier.bps, VIDEO_MAX_BPS_RELAY) else tier.bps
                    enc.minBitrateBps = VIDEO_MIN_BPS
                    enc.maxFramerate = tier.fps
                    continue
                }
                enc.maxBitrateBps = audioTargetBps
                enc.minBitrateBps = 16_000
            }
            if (kind == "video") {
                // videoPriority 1 keeps resolution and 2 keeps frame rate; any other value
                // balances the two when the encoder has to degrade.
                params.degradationPreference = when (videoPriority) {
                    1 -> RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
                    2 -> RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE
                    else -> RtpParameters.DegradationPreference.BALANCED
                }
            }
            runCatching { sender.setParameters(params) }.exceptionOrNull()?.let {
                Log.w(TAG, "sender params: ${it.message}")
            }
        }
    }

    /**
     * Codec preferences are applied before createOffer because they decide the codec order in the
     * offer. The offer's SDP passes through tuneSdp before it is set as the local description.
     */
    private fun createOfferInternal() {
        val c = pc ?: return
        val constraints = MediaConstraints()
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (video) "true" else "false"))
        applyCodecPreferences(c)
        c.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                if (sdp == null) {
                    fail("createOffer: κενό SDP")
                    return
                }
                val tuned = SessionDescription(sdp.type, tuneSdp(sdp.description))
                // The observer applies the sender limits and sends the offer once it is set.
                c.setLocalDescription(CreateOfferSdpObserver(this@P2PCallEngine, c, tuned), tuned)
            }

            override fun onCreateFailure(error: String?) {
                fail("createOffer: $error")
            }

            // This observer only handles creation; the set callbacks belong to the observer passed
            // to setLocalDescription.
            override fun onSetFailure(error: String?) {}

            override fun onSetSuccess() {}
        }, constraints)
    }

    /**
     * Answers the remote offer once it has been applied, for both first answers and restart
     * answers. Forcing H.265 is tried only on the first answer, when h265Only or peerH265Only is
     * set. It succeeds only if the offer advertised an H.265 level and this device supports HEVC
     * both ways; otherwise hevcFallback is raised.
     */
    private fun createAnswerInternal(iceRestart: Boolean = false, rs: Int = 0) {
        val c = pc ?: return
        val constraints = MediaConstraints()
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (video) "true" else "false"))
        if (video && (h265Only || peerH265Only) && !iceRestart) {
            val forced = remoteH265Level > 0 && forceHevc(c)
            Log.i(
                TAG,
                if (forced) "απάντηση ΜΟΝΟ με H.265"
                else "Μόνο H.265 αδύνατο (προσφορά H265=${remoteH265Level > 0}, εμείς=${canSendRecvHevc()}) → H.264"
            )
            if (!forced) {
                update { it.copy(hevcFallback = true) }
            }
        }
        c.createAnswer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                if (sdp == null) {
                    fail("createAnswer: κενό SDP")
                    return
                }
                val tuned = SessionDescription(sdp.type, tuneSdp(sdp.description))
                // The observer sends the answer once it is set; a failed restart answer is only
                // logged, a failed first answer ends the call.
                c.setLocalDescription(CreateAnswerSdpObserver(this@P2PCallEngine, c, tuned, iceRestart, rs), tuned)
            }

            // A failed restart answer leaves the existing session as it is; only a failed first
            // answer ends the call.
            override fun onCreateFailure(error: String?) {
                if (iceRestart) {
                    Log.w(TAG, "createAnswer(restart): $error")
                    return
                }
                fail("createAnswer: $error")
            }

            override fun onSetFailure(error: String?) {}

            override fun onSetSuccess() {}
        }, constraints)
    }

    /**
     * Runs after the current remote description succeeds or fails, so a restart offer that arrived
     * meanwhile is applied next. Only the newest waiting offer survives.
     */
    private fun applyPendingRestartOffer() {
        val p = pendingRestartOffer ?: return
        pendingRestartOffer = null
        if (!closed) setRemoteDescription(p.first, isOffer = true, iceRestart = true, rs = p.second)
    }

    /**
     * Applies a remote offer or answer, one at a time. The synchronized check-and-claim of
     * remoteDescApplying drops a description that arrives mid-apply, except a restart offer, which
     * is parked. Once a first description is set, later non-restart descriptions are ignored. On
     * success it records remote codec levels, stops the answer timer, flushes buffered candidates
     * and answers an offer; after a first description it also starts the ICE timer.
     */
    private fun setRemoteDescription(sig: P2PSignal, isOffer: Boolean, iceRestart: Boolean = false, rs: Int = 0) {
        synchronized(this) {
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
        // Every return path clears remoteDescApplying; if one did not, all later descriptions
        // would be dropped as in progress.
        if (remoteDescSet && !iceRestart) { remoteDescApplying = false; return }   // idempotent
        val sdp = SessionDescription(type, sig.sdp)
        val pc = this.pc ?: run { remoteDescApplying = false; return }
        pc.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription?) {}
            override fun onSetSuccess() {
                remoteDescSet = true; remoteDescApplying = false
                // Levels are parsed from the raw remote SDP and refreshed on every applied
                // description, restarts included.
                remoteH264Level = CodecOrder.h264Level(sig.sdp)
                remoteH265Level = CodecOrder.h265Level(sig.sdp)
                Log.i(TAG, "remote video: ${CodecOrder.videoSummary(sig.sdp)}")
                if (hevcForced && type == SessionDescription.Type.ANSWER && remoteH265Level == 0) {
                    // Το HEVC επιβλήθηκε αλλά η απάντηση δεν διαφημίζει H.265
                    update { it.copy(hevcFallback = true) }
                }
                answerTimerJob?.cancel()
                update { it.copy(remoteDescSet = true, status = if (isOffer) "Λήφθηκε πρόσκληση" else "Συνδέομαι…") }
                // A restart begins a new ICE generation. Spray bases from the old generation are
                // discarded, and spraying, punching and the callee fallback become possible again.
                if (iceRestart) {
                    // νέα γενιά ICE: καθάρισε τις βάσεις spray + αύξηση γενιάς
                    synchronized(sprayBases) { sprayBases.clear() }
                    iceGen++
                }
                Log.i(TAG, "remote description set (${if (isOffer) "offer" else "answer"}) — flush ${pendingRemoteIce.size} ICE")
                // Buffered candidates can be added only once a remote description exists, so they
                // are flushed here, before answering.
                flushRemoteIce()
                if (isOffer) createAnswerInternal(iceRestart, rs)
                // The ICE timer runs only for the first connection; restarts are bounded by their
                // own retry and give-up timers.
                if (!iceRestart) startIceTimer()
                queryCandidateTypes("remote-set")
                applyPendingRestartOffer()
            }
            // A failed restart description is logged and the next parked restart offer is tried; a
            // failed first description ends the call.
            override fun onSetFailure(error: String?) {
                remoteDescApplying = false
                if (iceRestart) {
                    Log.w(TAG, "setRemote(restart ${if (isOffer) "offer" else "answer"}) απέτυχε: $error")
                    applyPendingRestartOffer()
                } else fail("setRemote(${if (isOffer) "offer" else "answer"}): $error")
            }
            override fun onCreateFailure(error: String?) {}
        }, sdp)
    }

    /**
     * Handles each candidate the connection gathers. Duplicate lines are dropped, and each new one
     * is merged into localCandidateType through worstCandidateType even if it is never sent.
     * Candidates rejected by IcePolicy, or gathered after close, stay local. The rest are batched,
     * and the first of a batch schedules a flush 150 ms later. Example: four candidates within 150
     * ms go out as one signal carrying four entries.
     */
    private fun onLocalIce(c: IceCandidate) {
        lastActivityMs = System.currentTimeMillis()
        val candStr = c.sdp ?: return
        if (!seenLocalCandidates.add(candStr)) return  // dedup
        val t = candidateTypeOf(candStr)
        update {
            it.copy(localCandidateType = worstCandidateType(it.localCandidateType, t))
        }
        // μόνο όσα επιτρέπει το IcePolicy, και όχι μετά το κλείσιμο
        if (!IcePolicy.allowLocal(candStr) || closed) return
        // Δέσμη: το flush τρέχει 150ms μετά το πρώτο candidate της δέσμης
        synchronized(iceOutbox) {
            // A missing sdpMid defaults to 0.
            iceOutbox += Triple(c.sdp, c.sdpMid ?: "0", c.sdpMLineIndex)
            if (iceFlushJob?.isActive != true) iceFlushJob = scope.launch {
                delay(150); flushLocalIce()
            }
        }
    }

    /**
     * Takes and clears the whole outbox under its lock, so candidates added during the send start
     * a new batch.
     */
    private fun flushLocalIce() {
        val batch: List<Triple<String, String, Int>>
        synchronized(iceOutbox) { batch = iceOutbox.toList(); iceOutbox.clear() }
        if (batch.isNotEmpty() && !closed) {
            Log.i(TAG, "ice batch ×${batch.size}")
            sendSignal(P2PSignaling.ices(batch, localCallId))
        }
    }

    /**
     * A blank candidate is ignored and a blank sdpMid defaults to 0. Until the remote description
     * is set, candidates wait in pendingRemoteIce, because WebRTC takes remote candidates only
     * after a remote description.
     */
    private fun onRemoteIce(sig: P2PSignal) {
        lastActivityMs = System.currentTimeMillis()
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

    /**
     * Adds a remote candidate once per distinct SDP line. The first two that PortSpray reports as
     * eligible become spray bases for the current generation. A rejected candidate is only logged.
     */
    private fun addRemoteIce(cand: IceCandidate) {
        val sdpStr = cand.sdp ?: return
        if (!seenRemoteCandidates.add(sdpStr)) return  // dedup
        if (PortSpray.eligible(sdpStr)) {
            synchronized(sprayBases) {
                if (sprayBases.size < 2) sprayBases += cand
            }
        }
        runCatching { pc?.addIceCandidate(cand) }
            .onFailure { Log.w(TAG, "addIceCandidate: ${it.message}") }
    }

    /**
     * Runs every 2 s while connected. Spraying needs the directMobile preference, a relayed pair,
     * no spray yet in this generation, at least 2 s since the first connection and at least one
     * base. The caller signals a punch once per generation and sprays half an RTT later, so both
     * sides fire close together. An RTT outside 1 to 600 ms is replaced by 120 ms. Example: an RTT
     * of 200 ms gives a 100 ms delay; an unknown RTT gives 60 ms.
     */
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
            // The punch carries the call id and the generation, so the callee can ignore a punch
            // from another generation.
            sendSignal(JSONObject().put("t", "rtc.punch").put("cid", localCallId).put("g", iceGen))
            val rtt = _state.value.rttMs.takeIf { it in 1..600 }
            val delayMs = (rtt ?: 120) / 2L
            Log.i(TAG, "punch: στέλνω rtc.punch γενιά=$iceGen, πυροβολώ σε ${delayMs}ms")
            scope.launch { sprayPortsAfterDelay(delayMs) }
        } else {
            // Ο καλούμενος περιμένει το punch· χωρίς αυτό ψεκάζει μόνος του μετά από 5s
            val now = System.currentTimeMillis()
            // The callee's first eligible pass only starts the clock. With 2 s polling, the
            // fallback spray comes on the first pass more than 5 s later, about 6 s, unless a
            // punch arrives first.
            if (eligibleGen != iceGen) {
                eligibleGen = iceGen
                eligibleAt = now
                return
            }
            if (now - eligibleAt > 5000L) doSpray("fallback")
        }
    }

    /**
     * Callee side of the punch: a punch with a matching generation sprays at once. Punches are
     * ignored when the preference is off, on the caller, or when they come from another
     * generation.
     */
    private fun onPunch(gen: Int) {
        if (!UiPrefs.directMobile.value || isCaller) return
        if (gen != iceGen) {
            Log.i(TAG, "punch: αγνόηση παλιάς γενιάς $gen (τρέχουσα $iceGen)")
            return
        }
        doSpray("sync-callee")
    }

    /**
     * Adds candidates synthesized from each spray base, at most once per generation and only while
     * relayed. sprayedGen is set before adding, so later calls in the same generation return
     * early. Synthesized lines already known are skipped, and the count includes only adds that
     * did not throw.
     */
    internal fun doSpray(why: String) {
        if (closed || sprayedGen == iceGen || _state.value.pairType != "relay") return
        val bases = synchronized(sprayBases) { sprayBases.toList() }
        if (bases.isEmpty()) return
        sprayedGen = iceGen
        var added = 0
        for (base in bases) {
            val sdpStr = base.sdp ?: continue
            for (synth in PortSpray.synthesize(sdpStr)) {
                if (!seenRemoteCandidates.add(synth)) continue
                runCatching {
                    pc?.addIceCandidate(IceCandidate(base.sdpMid, base.sdpMLineIndex, synth))
                    added++
                }
            }
        }
        Log.i(TAG, "port spray ($why): +$added υποψήφιοι (${bases.size} μπλοκ των 64) γενιά=$iceGen")
    }

    /**
     * Takes a snapshot, then clears the list, so candidates are added outside the list's lock;
     * each one still passes through addRemoteIce's dedup.
     */
    private fun flushRemoteIce() {
        val pending = synchronized(pendingRemoteIce) { pendingRemoteIce.toList() }
        pendingRemoteIce.clear()
        for (cand in pending) addRemoteIce(cand)
    }

    /**
     * Bounds the wait for the remote description. The caller waits answerTimeoutMs clamped to 5 to
     * 60 s (60 s by default); the callee waits OFFER_WAIT_MS for an offer. Each second it
     * publishes the remaining seconds, and it stops as soon as a remote description is set. On
     * expiry the caller sends a bye, marks noAnswer and tears down, while the callee fails, which
     * also sends a bye.
     */
    private fun startAnswerTimer() {
        answerTimerJob?.cancel()
        answerTimerJob = scope.launch {
            var totalMs = if (isCaller)
                answerTimeoutMs.coerceIn(5_000L, 60_000L) else OFFER_WAIT_MS
            var elapsed = 0L
            var offerRetries = 0
            var lastOfferSentAt = 0L
            while (elapsed < totalMs && !closed) {
                update { it.copy(answerWaitSec = ((totalMs - elapsed) / 1000).toInt()) }
                delay(1000)
                elapsed += 1000
                // Checked after the sleep, so a description applied during the last second still
                // counts before the timeout branch runs.
                if (remoteDescSet) return@launch
                // ο καλούμενος απαντά → μία παράταση 20 s
                if (isCaller && offerRetries == 0 && _state.value.remoteStage == "answering") {
                    // Allowed once per call, and it only extends the wait. Example: with 60 s in
                    // total, seeing answering at 50 s extends the wait to 70 s; seeing it at 30 s
                    // keeps 60 s, because 50 s would be shorter.
                    totalMs = maxOf(totalMs, elapsed + 20_000L)
                    offerRetries = 1
                }
                // ο καλών ξαναστέλνει το offer κάθε 6 s
                if (isCaller && elapsed - lastOfferSentAt >= 6_000L) {
                    // The first re-send happens at 6 s and then every 6 s (6, 12, 18 s…). Nothing
                    // is sent while localOfferSdp is still null.
                    lastOfferSentAt = elapsed
                    localOfferSdp?.let {
                        Log.i(TAG, "επανάληψη offer (${elapsed / 1000}s)")
                        sendSignal(P2PSignaling.offer(it, localCallId, video))
                    }
                }
            }
            if (!remoteDescSet && !closed) {
                if (isCaller) {
                    Log.w(TAG, "καμία απάντηση σε ${totalMs / 1000}s → τέλος κλήσης")
                    sendByeBestEffort()
                    update {
                        it.copy(
                            noAnswer = true,
                            status = "Δεν απαντά"
                        )
                    }
                    closed = true
                    teardownAsync()
                } else {
                    Log.w(TAG, "καμία προσφορά σε ${totalMs / 1000}s")
                    fail("Δεν ήρθε προσφορά")
                }
            }
        }
    }

    /**
     * Gives the first connection 25 s after the remote description is applied and publishes the
     * remaining seconds. A connection stops the timer; otherwise the call fails with the ICE state
     * in the message.
     */
    private fun startIceTimer() {
        iceTimerJob?.cancel()
        iceTimerJob = scope.launch {
            var remaining = 25
            Log.i(TAG, "ICE timer start 25000ms")
            while (remaining > 0 && !closed) {
                update { it.copy(iceWaitSec = remaining) }
                delay(1000)
                remaining--
                if (_state.value.connected) return@launch
            }
            if (!_state.value.connected && !closed) {
                Log.w(
                    TAG,
                    "iceState=${_state.value.iceState} μετά 25000ms → αποτυχία"
                )
                fail("Το P2P δεν συνδέθηκε (${_state.value.iceState})")
            }
        }
    }

    /**
     * Launched on the engine scope, not as a child of signallingJob, so cancelling signallingJob
     * does not stop collection; cancelling the scope in teardown does.
     */
    private fun pollSignals() {
        scope.launch {
            link.signals.collect(PollSignalsCollector(this@P2PCallEngine))
        }
    }

    // μόνο ο καλών στέλνει ring
    internal fun sendP2PRing() {
        if (!isCaller) return
        sendSignal(P2PSignaling.ring(localCallId, video))
    }

    /**
     * Refreshes activity even when the engine is closed, then drops the message. Send failures are
     * swallowed, so callers never see signalling errors.
     */
    internal fun sendSignal(body: JSONObject) {
        lastActivityMs = System.currentTimeMillis()
        if (closed) return
        runCatching { link.send(body) }
    }

    /**
     * Routes an incoming signal for this call by kind. Signals for another call id are dropped,
     * and the roles filter kinds: offers reach only the callee, while answers, progress and
     * restart requests reach only the caller. A restart answer is accepted only for the current
     * restartSeq (or 0) and only while a local offer is pending, so a late answer to a superseded
     * restart is not applied.
     */
    internal fun handleSignal(sig: P2PSignal, iceRestart: Boolean = false, rs: Int = 0) {
        if (closed) return
        if (sig.call != localCallId) {
            return
        }
        Log.i(
            TAG,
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
                    val sigState = runCatching { pc?.signalingState() }.getOrNull()
                    if (rs != 0 && rs != restartSeq) {
                        Log.i(TAG, "αγνόηση παλιάς απάντησης restart rs=$rs (τρέχουσα $restartSeq)"); return
                    }
                    if (sigState != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                        Log.i(TAG, "αγνόηση απάντησης restart σε $sigState"); return
                    }
                }
                setRemoteDescription(sig, isOffer = false, iceRestart = iceRestart, rs = rs)
            }

            "ice" -> {
                // A candidate signal may carry extra candidates, and each is handled like the
                // first.
                onRemoteIce(sig); sig.extra.forEach(::onRemoteIce)
            }

            "progress" -> {
                // Progress only moves forward through STAGES and stops mattering once the remote
                // description is set. An unknown reason has index -1 and never advances it.
                if (!isCaller || remoteDescSet) return
                val prev = P2PSignaling.STAGES.indexOf(_state.value.remoteStage)
                val cur = P2PSignaling.STAGES.indexOf(sig.reason)
                if (cur > prev) update {
                    it.copy(remoteStage = sig.reason)
                }
            }

            "bye" -> {
                Log.i(TAG, "bye από τον συνομιλητή")
                update {
                    it.copy(
                        byeReceived = true,
                        byeReason = sig.reason,
                        status = "Ο άλλος τερμάτισε"
                    )
                }
                closed = true
                teardownAsync()
            }

            "punch" -> {
                onPunch(sig.gen)
            }

            "restart" -> {
                // A callee's restart request skips requestRestart's throttle and retries. Any
                // scheduled restart is cancelled and the caller restarts at once, still subject to
                // restartIce's limit and in-flight check.
                if (!isCaller || !remoteDescSet) return
                Log.i(TAG, "αίτημα restart από τον δέκτη")
                iceRestartJob?.cancel()
                restartIce()
            }
        }
    }

    /**
     * Maps the ICE connection state to the call state and drives recovery. CONNECTED and COMPLETED
     * count as connected. DISCONNECTED schedules a delayed restart. FAILED starts restart requests
     * with a 20 s give-up if the call had connected before, and fails at once otherwise.
     */
    private fun onIce(newState: PeerConnection.IceConnectionState?) {
        val name = newState?.name ?: "?"
        val connected = newState == PeerConnection.IceConnectionState.CONNECTED ||
            newState == PeerConnection.IceConnectionState.COMPLETED
        // Only the first connection is recorded; connectedAt keeps that value across reconnects.
        if (connected && connectedAt == 0L) {
            connectedAt = System.currentTimeMillis()
        }
        if (name != lastIceLogged) {
            lastIceLogged = name
            Log.i("HellasP2P", "iceState=$name connected=$connected")
        }
        // Other states keep the previous status text.
        update {
            it.copy(
                iceState = name,
                connected = connected,
                status = when {
                    connected -> "P2P συνδεδεμένο"
                    name == "CHECKING" -> "Δοκιμή διαδρομών (ICE checking)…"
                    name == "DISCONNECTED" -> "Η σύνδεση χάθηκε προσωρινά"
                    name == "FAILED" -> "Η P2P σύνδεση απέτυχε"
                    else -> it.status
                }
            )
        }
        // On connecting or reconnecting, every pending timer that could fail or restart the call
        // is stopped.
        if (connected) {
            failGiveUpJob?.cancel()
            iceTimerJob?.cancel()
            answerTimerJob?.cancel()
            iceRestartJob?.cancel()
            iceRestartJob = null
            // Μηδενισμός του iceRestarts μόνο αν η προηγούμενη σύνδεση απέχει πάνω από 15s
            val now = System.currentTimeMillis()
            // Example: a call that reconnects 10 s after its previous connection keeps its restart
            // count, so a link that flaps quickly still reaches MAX_ICE_RESTARTS. After more than
            // 15 s the count starts over.
            if (lastConnectedAt == 0L || now - lastConnectedAt > RESTART_RESET_MS) {
                iceRestarts = 0
            }
            lastConnectedAt = now
            queryCandidateTypes("connected")
            return
        }
        when {
            newState == PeerConnection.IceConnectionState.DISCONNECTED && remoteDescSet -> scheduleIceRestart()
            newState == PeerConnection.IceConnectionState.FAILED -> {
                // After a working connection, FAILED triggers requestRestart and a 20 s give-up
                // that fails the call unless it reconnects. A call that never connected fails at
                // once.
                if (remoteDescSet && lastConnectedAt > 0) {
                    iceRestartJob?.cancel()
                    requestRestart("failed")
                    failGiveUpJob?.cancel()
                    // Αν δεν συνδεθεί ξανά μέσα σε 20s, η κλήση αποτυγχάνει
                    failGiveUpJob = scope.launch {
                        delay(FAILED_GIVEUP_MS)
                        if (!closed && !_state.value.connected) {
                            fail("ICE FAILED")
                        }
                    }
                } else {
                    fail("ICE FAILED")
                }
            }
            else -> Unit
        }
    }

    /**
     * Waits 2 s on the caller and 3.5 s on the callee before checkIceRestartAfter runs, and onIce
     * cancels the job if the connection recovers within that time. A restart check that is already
     * pending is not duplicated.
     */
    private fun scheduleIceRestart() {
        if (closed) return
        if (iceRestartJob?.isActive == true) return
        // Ο callee περιμένει 1,5s περισσότερο από τον caller
        val grace = ICE_RESTART_DELAY_MS + if (isCaller) 0L else ICE_RESTART_GRACE_MS
        iceRestartJob = scope.launch { checkIceRestartAfter(grace) }
    }

    /**
     * Public entry for restarts after failures and network changes. It is ignored after close,
     * before the first remote description, and within 1.5 s of the previous request. The caller
     * restarts ICE itself and the callee asks the caller. The step is then retried every 3 s, up
     * to five times (about 15 s), until the ICE state is connected or the engine closes.
     */
    fun requestRestart(reason: String) {
        if (closed) return
        if (!remoteDescSet) return
        val now = System.currentTimeMillis()
        if (now - lastRestartReqAt < 1_500) return
        lastRestartReqAt = now
        Log.i("HellasP2P", "restart ($reason) role=${if (isCaller) "caller" else "callee→request"}")
        doRestartStep(reason)
            // Έως 5 επαναλήψεις ανά 3s όσο δεν έχει συνδεθεί
            restartRetryJob?.cancel()
            restartRetryJob = scope.launch {
                repeat(5) { i ->
                    delay(3_000)
                    if (closed) return@launch
                    when (val iceState = _state.value.iceState) {
                        "CONNECTED", "COMPLETED" -> return@launch
                        else -> {
                            Log.i("HellasP2P", "restart retry (${i + 1}) state=$iceState")
                            doRestartStep(reason)
                        }
                    }
                }
            }
    }

    /**
     * The callee's request is an rtc.restart signal, with its reason cut to 24 characters.
     */
    private fun doRestartStep(reason: String) {
        if (isCaller) {
            restartIce(false)
        } else {
            sendSignal(
                JSONObject().put("t", "rtc.restart")
                    .put("cid", localCallId).put("reason", reason.take(24))
            )
        }
    }

    /**
     * Follows the default network and keeps a cellular network requested. Default-network
     * callbacks feed onNet and write the transport label to the state, checking Wi-Fi before
     * cellular and cellular before Ethernet. Registration failures are only logged, and
     * unwatchNetwork removes both callbacks.
     */
    private fun watchNetwork() {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onNet(network, "available")
            // Only the loss of the network currently in use counts; losing any other network is
            // ignored.
            override fun onLost(network: Network) {
                if (network == curNet) {
                    onNet(null, "lost")
                }
            }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                val type = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Κινητό"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                    else -> "Δίκτυο"
                }
                if (_state.value.network != type) {
                    update { it.copy(network = type) }
                }
            }
        }
        runCatching {
            cm.registerDefaultNetworkCallback(cb)
            netCb = cb
        }.onFailure { Log.w("HellasP2P", "network callback: ${it.message}") }
        // Αίτημα για κινητό δίκτυο με internet, ώστε να μένει διαθέσιμο
        runCatching {
            val req = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            val warmCb = WatchNetworkCallback()
            cm.requestNetwork(req, warmCb)
            cellCb = warmCb
        }.onFailure { Log.w("HellasP2P", "warm cellular: ${it.message}") }
    }

    /**
     * Reacts to a change of default network. The first available report before any remote
     * description is skipped, since registering a default-network callback reports the current
     * network at once. A report for the same network is ignored. A new network resets the restart
     * count and the probe back-off and requests a restart after 700 ms; each further change
     * replaces the pending request. Losing the network only clears curNet.
     */
    private fun onNet(network: Network?, why: String) {
        val prev = curNet
        curNet = network
        // Η πρώτη ειδοποίηση πριν το remote description αγνοείται
        if (prev == null && why == "available" && !remoteDescSet) return
        if (network != null && network == prev) return
        Log.i("HellasP2P", "δίκτυο: $why (${prev != null} → ${network != null})")
        if (network != null) {
            iceRestarts = 0
            probes = 0
            lastProbeAt = 0L
            relaySince = 0L
            netJob?.cancel()
            netJob = scope.launch {
                delay(700)
                requestRestart("network")
            }
        }
    }

    /**
     * Clears each stored callback before unregistering it, so a second call does nothing;
     * unregister failures are ignored.
     */
    private fun unwatchNetwork() {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        cellCb?.let {
            cellCb = null
            runCatching { cm?.unregisterNetworkCallback(it) }
        }
        netCb?.let {
            netCb = null
            runCatching {
                (appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                    .unregisterNetworkCallback(it)
            }
        }
    }

    /**
     * Restarts ICE in probe mode while the call stays relayed, giving a direct path a chance. Only
     * the caller probes, only while connected, at most six times, and not before 30 s of
     * continuous relay. The wait between probes grows with their count: none before the first,
     * then 60 s, 120 s, 240 s and 300 s. A non-relay pair resets the relay clock but not the probe
     * count; a network change resets both.
     */
    private fun maybeProbeDirect() {
        val now = System.currentTimeMillis()
        val relay = _state.value.pairType == "relay"
        if (!relay) {
            relaySince = 0L
            return
        }
        if (relaySince == 0L) {
            relaySince = now
            return
        }
        // Αναμονή ανάμεσα στις δοκιμές, ανάλογα με το πλήθος τους
        val backoff = when (probes) {
            0 -> 0L
            1 -> 60_000L
            2 -> 120_000L
            3 -> 240_000L
            else -> 300_000L
        }
        // Example: relayed from t = 0, the first probe fires at about 30 s, the second at least 60
        // s later and the third at least 120 s after the second.
        if (isCaller && probes < 6 && now - relaySince >= 30_000 &&
            (lastProbeAt == 0L || now - lastProbeAt >= backoff) &&
            (_state.value.iceState == "CONNECTED" || _state.value.iceState == "COMPLETED")
        ) {
            lastProbeAt = now
            probes++
            Log.i("HellasP2P", "probe direct #$probes (relay ${(now - relaySince) / 1000}s)")
            restartIce(probe = true)
        }
    }

    /**
     * Starts an ICE restart offer and returns true when one is started or still pending. Non-probe
     * restarts stop at MAX_ICE_RESTARTS and set a lost-connection iceState; probes are not
     * counted. An unanswered restart offer younger than 4 s is left in place. Each new restart
     * increments restartSeq, and the offer coroutine aborts if a newer restart began while the
     * TURN credentials were being refreshed.
     */
    private fun restartIce(probe: Boolean = false): Boolean {
        if (closed) return false
        if (!probe && iceRestarts >= MAX_ICE_RESTARTS) {
            Log.w("HellasP2P", "ice restart: όριο 5 — δεν επιμένουμε (state=${_state.value.iceState})")
            update { it.copy(iceState = "Η σύνδεση χάθηκε") }
            return false
        }
        val c = pc ?: return false
        // A restart offer still waiting for its answer is not replaced within 4 s.
        val now = System.currentTimeMillis()
        val ss = runCatching { c.signalingState() }.getOrNull()
        if (ss == PeerConnection.SignalingState.HAVE_LOCAL_OFFER && now - lastRestartOfferAt < RESTART_INFLIGHT_MS) {
            Log.i("HellasP2P", "ice restart: προσφορά rs=$restartSeq σε εξέλιξη — αναμονή απάντησης")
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
        // Probe restarts leave the visible ICE state alone, so a working relayed call does not
        // appear interrupted.
        if (!probe) update { it.copy(iceState = "Επαναφορά σύνδεσης…", iceRestarts = iceRestarts) }
        // 1) refresh the ephemeral TURN credentials, 2) then create the offer.
        scope.launch {
            refreshTurnCredentials(c)
            if (closed || rs != restartSeq) return@launch   // superseded by a newer restart
            createRestartOffer(c, constraints, rs)
        }
        return true
    }

    /**
     * Refetches TURN credentials only once the current ones are at least TURN_REFRESH_MS (10
     * minutes) old, which includes the case where none were ever fetched. A failed fetch keeps the
     * old configuration. A successful one updates the cached ICE list and reconfigures the live
     * connection.
     */
    private suspend fun refreshTurnCredentials(c: PeerConnection) {
        if (System.currentTimeMillis() - turnFetchedAt < TURN_REFRESH_MS) return
        val fresh = runCatching { link.turn() }.getOrNull() ?: run {
            Log.w("HellasP2P", "TURN refresh: αποτυχία — κρατάμε τα παλιά")
            return
        }
        turnCfg = fresh
        turnFetchedAt = System.currentTimeMillis()
        val ice = RtcFactory.iceServers(fresh)
        cachedIce = ice
        val ok = runCatching { c.setConfiguration(rtcConfiguration(ice)) }.getOrDefault(false)
        Log.i("HellasP2P", "TURN refresh: νέα credentials → setConfiguration=$ok")
    }

    /**
     * Creates the restart offer, tunes its SDP and sets it locally, doing nothing if the engine
     * has closed meanwhile. Failures are logged without ending the call.
     */
    private fun createRestartOffer(c: PeerConnection, constraints: MediaConstraints, rs: Int) {
        runCatching {
            c.createOffer(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription?) {
                    sdp?.let {
                        if (closed) return@let
                        val tuned = SessionDescription(it.type, tuneSdp(it.description))
                        c.setLocalDescription(CreateRestartOfferSdpObserver(this@P2PCallEngine, tuned, rs), tuned)
                    }
                }
                override fun onCreateFailure(error: String?) { Log.w("HellasP2P", "restart createOffer: $error") }
                override fun onSetSuccess() {}
                override fun onSetFailure(error: String?) {}
            }, constraints)
        }.onFailure { Log.w("HellasP2P", "restart: ${it.message}") }
    }

    /**
     * Attaches a new remote video track to the current remote sink, if one exists yet, and flags
     * remoteVideo. The same track reported twice is ignored.
     */
    private fun attachRemote(track: VideoTrack) {
        if (remoteVideoTrack === track) return
        remoteVideoTrack = track
        remoteSink?.let { track.addSink(it) }
        update { it.copy(remoteVideo = true) }
        Log.i("HellasP2P", "remote video track attached (sink=${remoteSink != null})")
    }

    /** Logs the pair's worst candidate type and merges the types into the state. */
    private fun applyPair(local: String, remote: String, src: String) {
        // A blank worst type keeps the previous pairType. pairSource records whether the types
        // came from the pair event or from stats.
        val worst = worstCandidateType(local, remote)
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
                    val map = report.statsMap
                    // Prefer a nominated pair, then one with state=succeeded.
                    var localId: String? = null; var remoteId: String? = null; var best = -1
                    for ((_, stats) in map) {
                        if (stats.type != "candidate-pair") continue
                        val m = stats.members
                        val nominated = m["nominated"] as? Boolean == true
                        val succeeded = m["state"] as? String == "succeeded"
                        // Nominated pairs outrank succeeded ones, and other pairs are never
                        // chosen. The strict comparison keeps the first pair found among equals.
                        val rank = when { nominated -> 2; succeeded -> 1; else -> 0 }
                        if (rank > best && rank > 0) {
                            best = rank
                            localId = m["localCandidateId"] as? String; remoteId = m["remoteCandidateId"] as? String
                        }
                    }
                    // The family is updated only when a pair was picked. A null remoteId shows as "?",
                    // e.g. "IPv4/?".
                    if (localId != null) {
                        val fam = "${candidateFamily(map, localId)}/${candidateFamily(map, remoteId)}"
                        Log.i("HellasP2P", "pair family local/remote=$fam ($trigger)")
                        update { it.copy(ipFamily = fam) }
                    }
                    // Types are looked up even without a chosen pair; both then come back blank
                    // and only a log line results.
                    val lType = candidateType(map, localId)
                    val rType = candidateType(map, remoteId)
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
        // A stats entry names the address either address or ip. An address containing a colon is
        // classed IPv6, and any other non-blank one IPv4.
        val addr = id?.let { map[it] }?.members?.let {
            (it["address"] ?: it["ip"]) as? String
        }.orEmpty()
        return when {
            addr.contains(':') -> "IPv6"   // IPv6 literal always has a colon
            addr.isNotBlank() -> "IPv4"
            else -> "?"
        }
    }

    /**
     * Ends the call with a failure at most once; calls after close do nothing, so only the first
     * message reaches the state. The peer gets a best-effort bye, and the message is stored in
     * both the status text and iceState.
     */
    internal fun fail(msg: String) {
        if (closed) return
        Log.w("HellasP2P", "αποτυχία P2P")
        sendByeBestEffort()
        update { failState(msg, it.copy(iceState = msg)) }
        closed = true
        teardownAsync()
    }

    /**
     * Runs at most once, whichever path calls it first. Timers and loops with stored jobs are
     * cancelled at once. The lambda handed to CallCleanup.shutdown cancels the scope, unregisters
     * the network callbacks, closes the connection and handles the media. A guest only reports to
     * its host; a host releases its media now or, with live guests, marks the release pending for
     * the last guestDone.
     */
    private fun teardownAsync() {
        if (!tornDown.compareAndSet(false, true)) return
        iceTimerJob?.cancel()
        answerTimerJob?.cancel()
        signallingJob?.cancel()
        frameLoggerJob?.cancel()
        watchdogJob?.cancel()
        CallCleanup.shutdown({
            scope.cancel()
            unwatchNetwork()
            runCatching { pc?.close() }
            runCatching { pc?.dispose() }
            val h = host
            if (h != null) {
                // Guest: τα μέσα ανήκουν στον host — αποδεσμεύεται μόνο η δική μας σύνδεση
                h.guestDone()
                factory = null; audioTrack = null; videoTrack = null
            } else {
                // Host: με ενεργές guest κλήσεις η αποδέσμευση των μέσων αναβάλλεται
                val release = synchronized(mediaLock) {
                    if (guests.get() > 0) { mediaReleasePending = true; false } else true
                }
                if (release) {
                    releaseMedia()
                } else {
                    Log.i("HellasP2P", "host: κοινά μέσα κρατούνται (${guests.get()} ενεργές κλήσεις)")
                }
            }
            remoteVideoTrack = null
            pc = null
            Log.i("HellasP2P", "engine teardown ολοκληρώθηκε")
        })
    }

    /**
     * Stops the camera, then disposes the capturer, the helper, each track before its source, the
     * audio module and finally the factory. Each step is wrapped so one failure does not skip the
     * rest. It runs under mediaLock and clears every reference, so a second run disposes nothing.
     */
    private fun releaseMedia() = synchronized(mediaLock) {
        runCatching { capturer?.stopCapture() }.onFailure { Log.w("HellasP2P", "stopCapture: ${it.message}") }
        runCatching { capturer?.dispose() }
        runCatching { surfaceTextureHelper?.dispose() }
        runCatching { videoTrack?.dispose() }
        runCatching { videoSource?.dispose() }
        runCatching { audioTrack?.dispose() }
        runCatching { audioSource?.dispose() }
        runCatching { adm?.release() }
        runCatching { factory?.dispose() }
        remoteVideoTrack = null
        capturer = null; surfaceTextureHelper = null
        videoTrack = null; videoSource = null
        audioTrack = null; audioSource = null
        factory = null; adm = null
        mediaReleasePending = false
        Log.i("HellasP2P", "κοινά μέσα (κάμερα/μικρόφωνο) απελευθερώθηκαν")
    }

    /** Host-mode: η κλήση ενός guest πάνω στα κοινά μέσα του host. */
    private fun buildGuestPeerConnection(h: P2PCallEngine) {
        // Guest calls share the host's factory and local tracks. If the host has no factory, this
        // throws and the call fails. The guest count is raised before the connection is created
        // and given back through guestDone if creation returns null. Without a host video track, a
        // video guest gets a receive-only video transceiver.
        val f = h.factory ?: error("host χωρίς factory")
        synchronized(h.mediaLock) { h.guests.incrementAndGet() }
        factory = f
        val peer = f.createPeerConnection(rtcConfiguration(iceServers()), observer)
            ?: run { h.guestDone(); error("createPeerConnection = null") }
        pc = peer
        h.audioTrack?.let { t ->
            audioTrack = t
            audioSender = peer.addTrack(t, listOf("hellas-p2p"))
        }
        if (video) {
            val vt = h.videoTrack
            if (vt != null) {
                videoTrack = vt
                videoSender = peer.addTrack(vt, listOf("hellas-p2p"))
            } else {
                peer.addTransceiver(
                    MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                    RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
                )
            }
        }
        Log.i("HellasP2P", "guest pc created (κοινά μέσα του host, video=${videoTrack != null})")
        update {
            it.copy(
                status = if (isCaller) "Δημιουργία προσφοράς…" else "Αναμονή προσφοράς…",
                remoteVideo = videoTrack != null,
            )
        }
    }

    /** Η κλήση ενός guest τερμάτισε — όταν φύγει η τελευταία και υπάρχει εκκρεμές release,
     *  ο host απελευθερώνει τα μικρόφωνα/κάμερα. */
    internal fun guestDone() {
        // Decrements under mediaLock and clamps a negative count to 0. The host's media are
        // released only when the count reaches zero and the host has already asked for release.
        val (remaining, pending) = synchronized(mediaLock) {
            val r = guests.decrementAndGet()
            if (r < 0) guests.set(0)
            r to mediaReleasePending
        }
        if (remaining <= 0 && pending) CallCleanup.shutdown({ releaseMedia() })
    }

    /**
     * Number of guests currently sharing this engine's media.
     */
    val guestCount: Int get() = guests.get()

    /**
     * Αναμονή: αφαιρεί τα τοπικά tracks από τους senders και σιγεί τον εισερχόμενο ήχο·
     * οι senders κρατιούνται.
     */
    fun setHeld(held: Boolean) {
        // Hold swaps the senders' tracks for null and disables incoming audio tracks; resuming
        // restores both. The false argument leaves the tracks owned by the engine. Senders and
        // their negotiated state stay, so no new offer is needed, and remote video keeps arriving.
        // Nothing happens when the state already matches.
        if (_state.value.held == held) return
        val peer = pc
        // Έξοδος (mic/κάμερα):
        runCatching { audioSender?.setTrack(if (held) null else audioTrack, false) }
        runCatching { videoSender?.setTrack(if (held) null else videoTrack, false) }
        // Είσοδος (απομακρυσμένος ήχος):
        runCatching {
            peer?.receivers?.forEach { r ->
                r.track()?.takeIf { it.kind() == "audio" }?.let { it.setEnabled(!held) }
            }
        }
        update { it.copy(held = held) }
        Log.i("HellasP2P", "held=$held")
    }

    /**
     * Lock-free state update: block runs on the current value and the result is stored with
     * compareAndSet, retrying if another thread changed the state meanwhile. block may therefore
     * run more than once and should only compute a copy. A result equal to the current state is
     * not written.
     */
    internal fun update(block: (P2PState) -> P2PState) {
        while (true) { val prev = _state.value; val next = block(prev); if (next == prev || _state.compareAndSet(prev, next)) return }
    }

    /**
     * Timing constants are in milliseconds and bitrates in bits per second.
     */
    companion object {
        const val ANSWER_TIMEOUT_MS = 60_000L
        private const val AUDIO_MAX_BPS = 40_000
        const val FAILED_GIVEUP_MS = 20_000L
        const val ICE_RESTART_DELAY_MS = 2_000L
        const val ICE_RESTART_GRACE_MS = 1_500L
        const val ICE_TIMEOUT_MS = 25_000L
        const val IDLE_TEARDOWN_MS = 90_000L
        const val MAX_ICE_RESTARTS = 5
        const val OFFER_WAIT_MS = 25_000L
        private const val RESTART_INFLIGHT_MS = 4_000L
        const val RESTART_RESET_MS = 15_000L
        const val TAG = "HellasP2P"
        private const val TURN_REFRESH_MS = 600_000L
        private const val VIDEO_FPS = 30
        private const val VIDEO_HEIGHT = 720
        private const val VIDEO_MAX_BPS = 2_000_000
        private const val VIDEO_MAX_BPS_RELAY = 2_000_000
        private const val VIDEO_MIN_BPS = 120_000
        private const val VIDEO_WIDTH = 1280

        /**
         * Separate from each engine's scope and never cancelled, so bye messages keep running
         * after teardown cancels the engine scope.
         */
        private val signalScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        const val AUDIO_LABEL = "p2p-audio0"
        const val VIDEO_LABEL = "p2p-video0"

        /**
         * Marks the state failed and prefixes the message for display.
         */
        private fun failState(s: String, it: P2PState) =
            it.copy(failed = true, status = "Η σύνδεση απέτυχε: $s")
    }
}
