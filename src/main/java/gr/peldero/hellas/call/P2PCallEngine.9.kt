package gr.peldero.hellas.call

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import livekit.org.webrtc.PeerConnection
import org.json.JSONObject

class P2PCallEngine(
    private val appContext: Context,
    private val isCaller: Boolean,
    private val localCallId: String,
) {

    companion object

    private val _state = MutableStateFlow(P2PState())

    @Volatile
    private var closed = false

    @Volatile
    private var remoteDescSet = false

    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    @Volatile
    private var lastIceLogged: String? = null

    @Volatile
    private var connectedAt = 0L

    @Volatile
    private var lastConnectedAt = 0L

    @Volatile
    private var iceRestarts = 0

    private var iceTimerJob: Job? = null

    private var answerTimerJob: Job? = null

    private var iceRestartJob: Job? = null

    private var failGiveUpJob: Job? = null

    private var lastRestartReqAt = 0L

    private var restartRetryJob: Job? = null

    private fun onIce(newState: PeerConnection.IceConnectionState?) {
        val name = newState?.name ?: "?"
        val connected = newState == PeerConnection.IceConnectionState.CONNECTED ||
            newState == PeerConnection.IceConnectionState.COMPLETED
        // connectedAt keeps the time of the first connection only.
        if (connected && connectedAt == 0L) {
            connectedAt = System.currentTimeMillis()
        }
        // Logs only when the state name changes.
        if (name != lastIceLogged) {
            lastIceLogged = name
            Log.i("HellasP2P", "iceState=$name connected=$connected")
        }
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
        // On connect every pending timer is cancelled and the method returns before the failure
        // handling below.
        if (connected) {
            failGiveUpJob?.cancel()
            iceTimerJob?.cancel()
            answerTimerJob?.cancel()
            iceRestartJob?.cancel()
            iceRestartJob = null
            // Μηδενισμός του iceRestarts μόνο αν η προηγούμενη σύνδεση απέχει πάνω από 15s
            val now = System.currentTimeMillis()
            // For example, a reconnect 10s after the last connection keeps the restart count,
            // while one 20s later resets it to 0.
            if (lastConnectedAt == 0L || now - lastConnectedAt > 15_000) {
                iceRestarts = 0
            }
            lastConnectedAt = now
            queryCandidateTypes("connected")
            return
        }
        when {
            newState == PeerConnection.IceConnectionState.DISCONNECTED && remoteDescSet -> scheduleIceRestart()
            newState == PeerConnection.IceConnectionState.FAILED -> {
                // Only a call that has connected before and has its remote description gets a
                // restart; a FAILED state before that ends the call at once.
                if (remoteDescSet && lastConnectedAt > 0) {
                    iceRestartJob?.cancel()
                    requestRestart("failed")
                    failGiveUpJob?.cancel()
                    // Αν δεν συνδεθεί ξανά μέσα σε 20s, η κλήση αποτυγχάνει
                    failGiveUpJob = scope.launch {
                        delay(20_000)
                        // A reconnect within the 20s cancels this job, so the check matters only
                        // if the state flips back just as the delay ends.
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

    private fun scheduleIceRestart() {
        if (closed) return
        // A running timer is kept, so repeated DISCONNECTED events do not push the restart further
        // back.
        if (iceRestartJob?.isActive == true) return
        // Ο callee περιμένει 1,5s περισσότερο από τον caller
        val grace = 2_000L + if (isCaller) 0L else 1_500L
        iceRestartJob = scope.launch {
            delay(grace)
            if (!closed && !_state.value.connected) {
                requestRestart("disconnected")
            }
        }
    }

    fun requestRestart(reason: String) {
        if (closed) return
        if (!remoteDescSet) return
        val now = System.currentTimeMillis()
        // Requests closer than 1.5s to the previous one are dropped, so several triggers firing
        // together cause one restart.
        if (now - lastRestartReqAt < 1_500) return
        lastRestartReqAt = now
        Log.i("HellasP2P", "restart ($reason) role=${if (isCaller) "caller" else "callee→request"}")
        doRestartStep(reason)
            // Έως 5 επαναλήψεις ανά 3s όσο δεν έχει συνδεθεί
            restartRetryJob?.cancel()
            restartRetryJob = scope.launch {
                // Retries call doRestartStep directly and skip the 1.5s throttle; a new
                // requestRestart cancels this loop and starts a fresh one, with tries at about 3,
                // 6, 9, 12 and 15s.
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

    private fun doRestartStep(reason: String) {
        // The caller restarts ICE itself; the callee only sends an rtc.restart signal with its
        // call id and a reason cut to 24 characters.
        if (isCaller) {
            restartIce(false)
        } else {
            sendSignal(
                JSONObject().put("t", "rtc.restart")
                    .put("cid", localCallId).put("reason", reason.take(24))
            )
        }
    }

    @Volatile
    private var curNet: Network? = null

    private var netJob: Job? = null

    private var netCb: ConnectivityManager.NetworkCallback? = null

    private var cellCb: ConnectivityManager.NetworkCallback? = null

    private var relaySince = 0L

    private var lastProbeAt = 0L

    private var probes = 0

    private fun watchNetwork() {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onNet(network, "available")
            override fun onLost(network: Network) {
                // Losing a network other than the current one is ignored.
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
                // Skips the update when the type is unchanged.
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
            val warmCb = object : ConnectivityManager.NetworkCallback() {}
            cm.requestNetwork(req, warmCb)
            cellCb = warmCb
        }.onFailure { Log.w("HellasP2P", "warm cellular: ${it.message}") }
    }

    private fun onNet(network: Network?, why: String) {
        val prev = curNet
        curNet = network
        // Η πρώτη ειδοποίηση πριν το remote description αγνοείται
        if (prev == null && why == "available" && !remoteDescSet) return
        // A repeated onAvailable for the current network does nothing.
        if (network != null && network == prev) return
        Log.i("HellasP2P", "δίκτυο: $why (${prev != null} → ${network != null})")
        // A lost network only clears curNet; a new one resets the probe and restart counters, and
        // changes within 700ms collapse into one restart.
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

    private fun unwatchNetwork() {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // The field is cleared before unregistering, so a second call does nothing.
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

    private fun maybeProbeDirect() {
        val now = System.currentTimeMillis()
        val relay = _state.value.pairType == "relay"
        // Leaving relay resets the clock, so the 30s wait starts over next time.
        if (!relay) {
            relaySince = 0L
            return
        }
        // The first relay observation only starts the clock.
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
        // Only the caller probes, at most 6 times, after 30s on relay and only while ICE is
        // connected.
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

}
