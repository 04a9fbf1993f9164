package gr.peldero.hellas.call

/**
 * Immutable snapshot of one call's P2P state. As a data class it is changed through copy(), and
 * equals compares every field, so two snapshots differ whenever any single field does. The
 * defaults describe a call before any event: both wait timers start at -1 (not armed), rttMs also
 * starts at -1 rather than 0, and every flag starts false.
 */
data class P2PState(
    val iceState: String = "NEW",
    val connState: String = "",
    val pairType: String = "",
    val localCandidateType: String = "",
    val remoteCandidateType: String = "",
    val pairSource: String = "",
    val remoteDescSet: Boolean = false,
    val localDescSet: Boolean = false,
    val remoteVideo: Boolean = false,
    val localVideo: Boolean = false,
    val connected: Boolean = false,
    val failed: Boolean = false,
    val fallback: Boolean = false,
    val byeReceived: Boolean = false,
    /** Why the remote ended the call. */
    val byeReason: String = "",
    /** Remote placed us on HOLD. */
    val held: Boolean = false,
    /** The call ended without being answered. */
    val noAnswer: Boolean = false,
    val remoteStage: String = "",
    /** User-facing status line. */
    val status: String = "Εκκίνηση P2P…",
    /** ICE watchdog: seconds until the P2P-only grace expires, or -1 when not armed. */
    val iceWaitSec: Int = -1,
    /** No-answer fallback: seconds until it fires, or -1 when not armed. */
    val answerWaitSec: Int = -1,
    val frames: Long = 0,
    val iceRestarts: Int = 0,
    val rxW: Int = 0,
    val rxH: Int = 0,
    val rxFps: Int = 0,
    // Measured outbound (what WE encode) resolution.
    val txW: Int = 0,
    val txH: Int = 0,
    // Path + bandwidth telemetry.
    val rttMs: Int = -1,
    val lossPct: Float = 0f,
    val rxKbps: Int = 0,
    val txKbps: Int = 0,
    val jitterMs: Int = 0,
    val availKbps: Int = 0,
    val codec: String = "",
    val ipFamily: String = "",
    // Encoder stall flags for the H.264 and H.265 layers, and whether the HEVC fallback is in use.
    val h264Stalled: Boolean = false,
    val h265Stalled: Boolean = false,
    val hevcFallback: Boolean = false,
    /** Sender-tier rung of the network quality ladder (0 = top). */
    val sendTier: Int = 0,
    /** Sender limitation reason — "who is the bottleneck". */
    val limit: String = "",
    /** Short label of the network path currently in use; empty when no network
     *  has been reported yet. */
    val network: String = ""
)
