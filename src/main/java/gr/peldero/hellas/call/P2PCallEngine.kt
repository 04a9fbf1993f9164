package gr.peldero.hellas.call

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import gr.peldero.hellas.net.P2PSignal
import gr.peldero.hellas.net.Turn
import gr.peldero.hellas.net.candidateTypeOf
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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import livekit.org.webrtc.AudioSource
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.CameraVideoCapturer
import livekit.org.webrtc.CandidatePairChangeEvent
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.IceCandidateErrorEvent
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.RtpSender
import livekit.org.webrtc.RtpTransceiver
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.SurfaceViewRenderer
import livekit.org.webrtc.VideoSink
import livekit.org.webrtc.VideoSource
import livekit.org.webrtc.VideoTrack
import livekit.org.webrtc.audio.JavaAudioDeviceModule

/**
 * Peer-to-peer call engine: one [PeerConnection] with local audio/video,
 * remote video rendering and ICE handling, exposing its progress as [state].
 */
class P2PCallEngine(
    private val appContext: Context,
    private val link: CallLink,
    /** true = we originated (our offer); false = we answered the peer's offer. */
    private val isCaller: Boolean,
    private val video: Boolean,
    private val eglContext: EglBase.Context,
    private val answerTimeoutMs: Long = ANSWER_TIMEOUT_MS,
    private val preferH264: Boolean = true,
    private val preferH265: Boolean = true,
    private val h265Only: Boolean = false,
    private val videoPriority: Int = 0,
    private val host: P2PCallEngine? = null,
) {

    /** Video quality tier: resolution, frame rate and bitrate. */
    private class Tier(val h: Int, val w: Int, val fps: Int, val bps: Int)

    /**
     * Caller and answerer start with different status texts, because the caller builds the offer
     * while the answerer waits for one.
     */
    private val _state = MutableStateFlow(
        P2PState(status = if (isCaller) "Δημιουργία προσφοράς…" else "Αναμονή προσφοράς…")
    )
    val state: StateFlow<P2PState> = _state
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in this engine's
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** CallID of this attempt. */
    private val localCallId: String = link.cid
    /**
     * Starts equal to localCallId. It is volatile so that reads from callback threads see the
     * latest write.
     */
    @Volatile private var acceptedCallId: String = link.cid
    val startedAt: Long = System.currentTimeMillis()
    private val callIdLock = Any()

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
    private var adm: JavaAudioDeviceModule? = null

    private var localView: SurfaceViewRenderer? = null
    private var remoteView: SurfaceViewRenderer? = null
    private var localSink: VideoSink? = null
    private var remoteSink: CountingSink? = null

    private var signallingJob: Job? = null
    private var answerTimerJob: Job? = null
    private var iceTimerJob: Job? = null
    private var iceRestartJob: Job? = null
    private var restartRetryJob: Job? = null
    private var failGiveUpJob: Job? = null
    private var frameLoggerJob: Job? = null
    private var watchdogJob: Job? = null
    private var netJob: Job? = null
    private var netCb: ConnectivityManager.NetworkCallback? = null
    private var cellCb: ConnectivityManager.NetworkCallback? = null

    @Volatile private var closed = false
    @Volatile private var switching = false
    @Volatile private var mediaReleasePending = false
    @Volatile private var localOfferSdp: String? = null
    @Volatile private var remoteDescSet = false
    @Volatile private var remoteDescApplying = false
    @Volatile private var remoteH264Level = 0
    @Volatile private var remoteH265Level = 0
    @Volatile private var peerH265Only = false
    @Volatile private var hevcForced = false
    private var hevcLogged = false

    @Volatile private var iceGen = 0
    @Volatile private var iceRestarts = 0
    @Volatile private var restartSeq = 0
    @Volatile private var lastRestartOfferAt = 0L
    private var lastRestartReqAt = 0L
    @Volatile private var pendingRestartOffer: Pair<P2PSignal, Int>? = null
    @Volatile private var lastConnectedAt = 0L
    @Volatile private var eligibleAt = 0L

    @Volatile private var turnCfg: Turn? = null
    @Volatile private var turnFetchedAt = 0L

    /**
     * synchronizedSet locks each single add or contains call. Code that iterates these collections
     * must hold the collection's own lock.
     */
    private val seenEvents = java.util.Collections.synchronizedSet(LinkedHashSet<String>())
    private val seenLocalCandidates = java.util.Collections.synchronizedSet(LinkedHashSet<String>())
    // Remote candidates already queued, so duplicates are dropped.
    private val seenRemoteCandidates = java.util.Collections.synchronizedSet(LinkedHashSet<String>())
    // Remote ICE candidates held until the remote description is set.
    private val pendingRemoteIce = java.util.Collections.synchronizedList(ArrayList<IceCandidate>())

    /**
     * Stays 0 until something in this class sets it. Outside code can read it but cannot write it.
     */
    @Volatile var connectedAt: Long = 0L
        private set
    /**
     * Starts at construction time, so idle time is counted from creation until the first remote
     * frame updates it.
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
    private val stRes = HashMap<String, Int>()
    private val stTx = HashMap<Int, Int>()
    private var lastFramesEnc = -1L          // encoded frame count at the previous sample (-1 = none yet)
    private var lastTxBytes = 0L
    private var lastRxBytes = 0L
    private var lastLost = 0L
    private var lastRecv = 0L
    private var stallSamples = 0
    private var lastCamRestartAt = 0L

    /**
     * Tier takes height before width, so Tier(360, 640, …) is 640x360. Index 2 is 1280x720 at 30
     * fps and 2,000,000 bps, the same values as VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FPS and
     * VIDEO_MAX_BPS.
     */
    private val tiers = listOf(
        Tier(360, 640, 24, 450_000), Tier(540, 960, 30, 1_000_000),
        Tier(720, 1280, 30, 2_000_000),
        Tier(1080, 1920, 30, 3_000_000))
    // Starts at the 720p tier.
    @Volatile private var tierIdx = 2
    /**
     * Starts at the cap AUDIO_MAX_BPS (40 kbps).
     */
    @Volatile private var audioTargetBps = 40_000
    private var upVotes = 0
    private var downVotes = 0
    private var lastDownAt = 0L
    private var lastChangeAt = 0L
    private var lastQAt = 0L
    private var relaySince = 0L
    private var lastProbeAt = 0L
    private var probes = 0
    private var lastPairType = ""
    private var pathSince = System.currentTimeMillis()
    @Volatile private var camEnabled = video        // local camera toggle
    // Outgoing ICE candidates buffered before publishing.
    private val iceOutbox: MutableList<Triple<String, String, Int>> = ArrayList()
    private var iceFlushJob: Job? = null
    private val sprayBases = ArrayList<IceCandidate>()
    /**
     * -1 means no generation yet. iceGen starts at 0, so generation 0 still counts as not handled.
     */
    @Volatile private var sprayedGen = -1
    @Volatile private var punchSentGen = -1
    @Volatile private var eligibleGen = -1
    // Ensures teardown runs only once.
    private val tornDown = java.util.concurrent.atomic.AtomicBoolean(false)
    private val guests = AtomicInteger(0)
    private val mediaLock = Any()
    private var cachedIce: List<PeerConnection.IceServer>? = null

    // PeerConnection callbacks: signalling/ICE/connection state, local
    // candidates and remote tracks.
    private val observer = object : PeerConnection.Observer {
        override fun onSignalingChange(newState: PeerConnection.SignalingState?) {
            Log.i(TAG, "signalingState=$newState")
        }
        // The legacy and standardized callbacks both route to onIce, so it can receive the same
        // state twice.
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) = onIce(newState)
        override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState?) = onIce(newState)
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
            update { it.copy(peerConnState = newState?.name ?: "") }
            Log.i(TAG, "connectionState=$newState")
        }
        override fun onIceConnectionReceivingChange(receiving: Boolean) {
            Log.i(TAG, "iceReceiving=$receiving")
        }
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
            Log.i(TAG, "iceGathering=$newState")
        }
        // Null candidates are ignored. The `?: Unit` keeps the expression's type as Unit.
        override fun onIceCandidate(candidate: IceCandidate?) =
            candidate?.let { onLocalIce(it) } ?: Unit
        override fun onIceCandidateError(event: IceCandidateErrorEvent?) {
            Log.w(TAG, "iceCandidateError ${event?.errorCode}")
        }
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {
            Log.i(TAG, "iceCandidatesRemoved ${candidates?.size}")
        }
        override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent?) {
            // A null event is ignored.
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
            // onAddTrack and onTrack can both report the same video track, so attachRemote may see
            // it twice. Non-video tracks are only logged.
            if (t is VideoTrack) attachRemote(t)
        }
        override fun onTrack(transceiver: RtpTransceiver?) {
            val t = transceiver?.receiver?.track()
            Log.i(TAG, "onTrack kind=${t?.kind()}")
            if (t is VideoTrack) attachRemote(t)
        }
    }

    /**
     * If a track is still null, its sink is stored but not added here. Each remote renderer is
     * wrapped in a new counting sink.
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
            val sink = countingSink(remote)
            remoteSink = sink
            remoteVideoTrack?.addSink(sink)
        }
    }

    // Wraps the renderer so each remote frame marks activity and updates the frame count.
    private fun countingSink(v: SurfaceViewRenderer): CountingSink =
        CountingSink(v) { frames, width, height ->
            lastActivityMs = System.currentTimeMillis()
            // Each remote frame publishes the running frame count into state.
            update { st -> st.copy(remoteFrames = frames) }
            Log.i(TAG, "remoteFrames=$frames ${width}x$height")
        }

    /**
     * Does nothing unless both views are attached. Both old sinks are removed first, so that no
     * renderer is fed by both tracks after the swap. Failures during removal are ignored.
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
        // A new counting sink is built for whichever view now shows the remote track.
        val remote = countingSink(remoteTarget)
        remoteSink = remote
        remoteVideoTrack?.addSink(remote)
    }

    companion object {
        /**
         * Default for answerTimeoutMs: 60 s.
         */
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
         * Lives in the companion object, so every engine instance shares it and cancelling one
         * engine's scope does not cancel it.
         */
        private val signalScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
