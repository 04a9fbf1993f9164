package gr.peldero.hellas.call

import android.content.Context
import android.util.Log
import gr.peldero.hellas.net.Turn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class P2PCallEngine(context: Context, private val link: CallLink, private val isCaller: Boolean) {

    private val appContext = context.applicationContext
    private val _state = MutableStateFlow(P2PState())
    /**
     * SupervisorJob keeps one failing loop from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile private var closed = false
    @Volatile private var lastActivityMs = System.currentTimeMillis()

    private var signallingJob: Job? = null

    /** Βαθμίδα κωδικοποίησης (ύψος, πλάτος, fps, bitrate). */
    private class Tier(val h: Int, val w: Int, val fps: Int, val bps: Int)
    private val tiers: List<Tier>
    @Volatile private var tierIdx = 0

    @Volatile private var turnCfg: Turn? = null
    @Volatile private var turnFetchedAt = 0L

    private var watchdogJob: Job? = null
    private var frameLoggerJob: Job? = null

    fun start() {
        signallingJob = scope.launch {
            // A failed TURN fetch doesn't abort the call: setup continues without TURN, and
            // turnFetchedAt stays 0.
            turnCfg = runCatching { link.turn() }.getOrNull()
            if (turnCfg != null) turnFetchedAt = System.currentTimeMillis()
            Log.i("HellasP2P", "ICE turn config: ${if (turnCfg != null) "ok" else "χωρίς TURN"}")

            runCatching { buildPeerConnection() }.onFailure { e ->
                fail("Πρωτόκολλο P2P: ${e.message}")
            }
            // Stop when the state reports failure, so no tier, offer or signal polling runs
            // without a peer connection.
            if (_state.value.failed) return@launch

            // tierIdx must stay a valid index into tiers; the next line reads it.
            tierIdx = LinkProfile.initialTier(appContext)
            Log.i("HellasP2P", "αρχική βαθμίδα ${tiers[tierIdx].h}p για δίκτυο ${LinkProfile.describe(appContext)}")

            watchNetwork()                 // παρακολούθηση αλλαγής διεπαφής

            // Only the caller sends an offer; both sides start the answer timer and poll signals.
            if (isCaller) createOfferInternal()
            startAnswerTimer()
            pollSignals()
        }

        // Watchdog: αν δεν συνδεθεί μετά από 90s αδράνειας → teardown
        watchdogJob = scope.launch {
            while (isActive && !closed) {
                delay(5_000)
                val idleFor = System.currentTimeMillis() - lastActivityMs
                // The check runs every 5s, so teardown happens after roughly 90–95s without
                // activity, and only while unconnected.
                if (!_state.value.connected && idleFor > 90_000) {
                    Log.w("HellasP2P", "watchdog: αδράνεια ${idleFor / 1000}s χωρίς σύνδεση → teardown")
                    // Set closed before teardown so the logger and quality loops exit at their
                    // next tick.
                    closed = true
                    teardownAsync()
                    return@launch
                }
            }
        }

        // Frame-arrival diagnostics ανά 3s
        frameLoggerJob = scope.launch {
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

    companion object

}
