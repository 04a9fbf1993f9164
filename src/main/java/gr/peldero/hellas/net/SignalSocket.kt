package gr.peldero.hellas.net

import android.util.Log

import gr.peldero.hellas.AppUpdater
import gr.peldero.hellas.transport.Chunking
import gr.peldero.hellas.transport.Reassembler
import gr.peldero.hellas.transport.ReconnectAction
import gr.peldero.hellas.transport.ReconnectPolicy
import gr.peldero.hellas.transport.SigAck

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONException
import org.json.JSONObject

/**
 * v3 WebSocket client. Keeps one connection alive with reconnect + backoff
 * ([ReconnectPolicy]) and network wake-ups, matches replies by `cid` ([pending]),
 * reassembles chunked sigs ([Reassembler]) and tracks per-`id` acks.
 */
class SignalSocket(
    private val scope: CoroutineScope,
    baseClient: OkHttpClient,
    /** Returns a valid JWT; null = there is no session. */
    private val token: suspend () -> String?,
    /** Best-effort σιωπηλό refresh σε 4401. */
    private val refresh: suspend (String) -> Boolean,
    /** This client's device_id — φεύγει στο auth hello (v3). */
    private val deviceId: suspend () -> String? = { null },
    private val wsUrl: String = ApiConfig.WSS,
) {
    // readTimeout=0 για το σταθερό socket.
    private val client = baseClient.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS).build()

    private val _state = MutableStateFlow("offline")
    /** offline | connecting | ready | replaced. */
    val state: StateFlow<String> = _state

    /** Γεγονότα από το socket (Ready, Sig, Ring, Presence, Push, Closed). */
    private val _events = MutableSharedFlow<WsEvent>(extraBufferCapacity = 256)
    val events: SharedFlow<WsEvent> = _events

    val isReady: Boolean get() = ready
    // Close code of the last disconnect (-1 = closed as stale by the pinger).
    @Volatile var lastClose = 0
        private set
    @Volatile var replaced = false
        private set

    private val pending = PendingSigs()
    // Per-`id` ack waiters, resolved when the peer's ack for that id arrives.
    private val acks = ConcurrentHashMap<String, CompletableDeferred<AckResult>>()
    private val reassembler = Reassembler()
    private val policy = ReconnectPolicy()

    @Volatile private var ws: WebSocket? = null
    @Volatile private var ready = false
    @Volatile private var stopping = false
    private var loop: Job? = null
    // Time of the last ready (0 = not ready on this connection) and of the last
    // inbound frame (liveness).
    @Volatile private var lastReadyAt = 0L
    @Volatile private var lastRx = 0L
    // Network-driven reconnect.
    @Volatile private var currentNet = 0L   // 0 = no validated network
    @Volatile private var socketNet = 0L    // netId the current socket was opened on
    @Volatile private var netWoke = false   // a network event asked for a reconnect without backoff

    // Current subscribe set, re-sent after every ready.
    @Volatile private var subs: List<String> = emptyList()

    /**
     * Network callback. `netId` 0 = network lost → the socket is cancelled.
     *
     * @param validated true only for validated networks; others are ignored.
     * If a validated network differs from the one the ready socket was opened on,
     * the socket is cancelled and the loop reconnects. When not ready, the loop is
     * woken at once and its backoff counter is reset (netWoke).
     */
    fun onNetwork(netId: Long, validated: Boolean) {
        val prevNet = currentNet
        currentNet = netId
        val s = ws
        if (netId == 0L) {
            if (s != null) {
                Log.i(TAG, "δίκτυο χάθηκε → κλείσιμο socket")
                s.cancel()   // loop reconnects
            }
            return
        }
        if (!validated) return
        // A handover on a validated network WITHOUT passing through 0.
        if (s != null && ready && socketNet != 0L && socketNet != netId) {
            Log.i(TAG, "αλλαγή δικτύου → νέα σύνδεση")
            // Set so the next attempt starts its backoff from 1.
            netWoke = true
            s.cancel()
            return
        }
        // When ready on the same network, nothing happens.
        if (!ready) {
            // log only when the network changed or there is no socket
            if (prevNet != netId || s == null) Log.i(TAG, "δίκτυο διαθέσιμο → άμεση σύνδεση")
            netWoke = true
            // The channel is conflated, so a burst of network events wakes the loop only once.
            wake.trySend(Unit)
        }
    }

    /** The network came back (Hellas' netWake): reconnect at once, with the backoff count reset. */
    fun onNetworkRestored() {
        netWoke = true
        wake.trySend(Unit)
    }

    /** Wakes the loop when a validated network appears (from [onNetwork]). */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    private suspend fun sleepOrWake(ms: Long) {
        // Drains a preceding stale token (conflation) before waiting.
        while (wake.tryReceive().isSuccess) { /* drain */ }
        // A wake token ends the wait early; a timeout returns null and simply continues.
        withTimeoutOrNull(ms) { wake.receive() }
    }

    fun start() {
        // Calling start again while the loop runs does nothing.
        if (loop?.isActive == true) return
        stopping = false
        replaced = false
        loop = scope.launch { runLoop() }
    }

    /** Clean exit — no reconnection. */
    fun stop() {
        // Set first so that the loop, if it resumes, breaks rather than reconnecting.
        stopping = true
        loop?.cancel(); loop = null
        ws?.close(1000, "bye"); ws = null
        ready = false
        _state.value = "offline"
        failAll()
    }

    private fun failAll() {
        pending.failAll()
        // Ack waiters end as TIMEOUT on disconnect.
        acks.values.forEach { it.complete(AckResult.TIMEOUT) }
        acks.clear()
        reassembler.clear()
    }

    // ───────────── pump + reconnect ─────────────

    private suspend fun runLoop() {
        var attempts = 0
        while (scope.isActive && !stopping) {
            val jwt = token()
            if (jwt == null) {                       // no session → sleep, re-check
                _state.value = "offline"
                // Attempts keep growing while there is no session, so the re-check interval backs
                // off.
                attempts++
                sleepOrWake(policy.exponential(attempts)); continue
            }
            // An empty device id is sent when none is known.
            val dev = deviceId() ?: ""
            // Cleared so didWork below reflects this connection only.
            lastReadyAt = 0L
            _state.value = "connecting"
            val closeSignal = CompletableDeferred<Int>()
            val opened = CompletableDeferred<Unit>()
            // Reset here so a timestamp left by the previous connection cannot trip the 70s check
            // right after this one becomes ready.
            lastRx = System.currentTimeMillis()
            // Network this socket is opened on (see onNetwork).
            socketNet = currentNet
            val sock = client.newWebSocket(Request.Builder().url(wsUrl).build(), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // The v3 hello: auth + device_id in a single frame.
                    val (vc, vn) = AppUpdater.myVersion()
                    webSocket.send(V3Wire.hello(jwt, dev, vc, vn, perms = AppUpdater.permSummary()))
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // `opened` completes only on the `ready` frame, not on the TCP/WS open.
                    try { if (handle(text)) opened.complete(Unit) }
                    catch (e: Exception) { Log.w(TAG, "dispatch: ${e.message}") }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // A deferred completes only once, so the first code reported by onClosing,
                    // onClosed or onFailure wins.
                    closeSignal.complete(code)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    closeSignal.complete(code)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    Log.w(TAG, "transport failure: ${t.message}")
                    // 1006 stands in for any transport failure, which has no close code.
                    closeSignal.complete(1006)
                }
            })
            ws = sock
            var staleClosed = false
            // Pinger + liveness: pings every 25s while ready; if nothing has arrived
            // for 70s the connection is dead even though open → close it.
            val wd = scope.launch {
                while (isActive) {
                    delay(PING_MS)
                    if (ready) {
                        // The check runs only every 25s and only while ready. A dead socket is
                        // closed between 70s and about 95s after its last frame. A socket stuck
                        // before `ready` is never closed by this check.
                        if (System.currentTimeMillis() - lastRx > STALE_MS) {
                            staleClosed = true
                            // Completing with -1 here lets the loop resume without waiting for the
                            // close handshake to finish.
                            sock.close(1001, "stale"); closeSignal.complete(-1); break
                        }
                        sock.send(V3Wire.ping())
                    }
                }
            }
            // Suspend until close; the pinger ends with this connection, also when stop() cancels
            // the loop during the wait.
            var code = try { closeSignal.await() } finally { wd.cancel() }
            // The pinger's -1 overrides any code that onClosing reported first for the same close,
            // so lastClose and Closed show a stale close as -1, never as 1001.
            if (staleClosed) code = -1
            // Did this connection reach ready? → resets the backoff.
            val didWork = opened.isCompleted && lastReadyAt > 0L
            ws = null; ready = false
            lastClose = code
            _state.value = "offline"
            failAll()
            _events.tryEmit(WsEvent.Closed(code))
            if (stopping || !scope.isActive) break
            // A working connection or a network event restarts the count at 1, not 0, so the first
            // retry uses the policy's smallest step.
            attempts = (if (didWork || netWoke) 0 else attempts) + 1
            netWoke = false
            // 4401 tries a silent refresh; its outcome goes to the policy.
            val recovered = if (code == 4401) runCatching { refresh(jwt) }.getOrDefault(false) else false
            val plan = policy.plan(code, attempts, refreshOk = recovered)
            when (plan.action) {
                ReconnectAction.STOP -> {
                    // 4409 is the only STOP code that marks the client as replaced.
                    if (code == 4409) { replaced = true; _state.value = "replaced" }
                    break
                }
                // A short fixed pause before reconnecting.
                ReconnectAction.NOW -> delay(300)
                // 4429 waits the full delay; a network event cannot cut it short.
                ReconnectAction.BACKOFF ->
                    if (code == 4429) delay(plan.delayMs)
                    else sleepOrWake(plan.delayMs)
            }
        }
        // On stop(), the state was already set to offline there.
        if (!stopping) _state.value = if (replaced) "replaced" else "offline"
    }

    // ───────────── inbound ─────────────

    /**
     * `op` router. Returns true on `ready`.
     *
     * A `sig` payload is either an ack (resolves [acks]), a chunk part, or an
     * inbound signal → [_events].
     */
    internal fun handle(text: String): Boolean {
        // Any frame counts, even one that fails to parse, so pongs keep the connection alive.
        lastRx = System.currentTimeMillis()   // liveness — set before parse (covers pongs and garbage alike)
        val m = runCatching { JSONObject(text) }.getOrNull() ?: return false
        // Admin call: emitted as its own event when `to` is present.
        if (m.optString("op") == "admin.call") {
            val n = m.optString("to"); if (n.isNotEmpty()) _events.tryEmit(WsEvent.AdminCall(n, m.optBoolean("video", true)))
            return false
        }
        // App version: an explicit `app.update {vc}` frame, or `app_vc` piggybacked on
        // another frame (which is then handled as usual).
        if (m.has("app_vc") || m.optString("op") == "app.update") {
            // When both are present, `app_vc` wins over `vc`.
            val vc = if (m.has("app_vc")) m.optLong("app_vc") else m.optLong("vc")
            if (vc > 0L) AppUpdater.onServerVersion(vc, m.optBoolean("force", false))
            // A piggybacked `app_vc` falls through to normal handling of the frame.
            if (m.optString("op") == "app.update") return false
        }
        V3Wire.ready(m)?.let {
            // `ready` is set before Ready is emitted, so collectors already see isReady true.
            ready = true; lastReadyAt = System.currentTimeMillis(); _state.value = "ready"
            _events.tryEmit(WsEvent.Ready(it.deviceId, it.number, it.onlinePeers))
            // Resub after every (re)connect.
            if (subs.isNotEmpty()) sendSubs()
            return true
        }
        V3Wire.relay(m)?.let {
            // delivered → SENT, otherwise OFFLINE.
            pending.complete(it.cid, if (it.delivered) SendResult.SENT else SendResult.OFFLINE)
            return false
        }
        V3Wire.error(m)?.let {
            val r = if (it.code == "NO_DEVICE") SendResult.NO_DEVICE else SendResult.ERROR
            if (it.cid.isNotEmpty()) pending.complete(it.cid, r)
            return false
        }
        V3Wire.presence(m)?.let {
            _events.tryEmit(WsEvent.Presence(it.number, it.online, it.devices)); return false
        }
        V3Wire.push(m)?.let {
            _events.tryEmit(WsEvent.Push(it.ok, it.kind)); return false
        }
        when (m.optString("op")) {
            // A peer's device was revoked.
            "peer.device.revoked" -> _events.tryEmit(
                WsEvent.PeerDeviceRevoked(m.optString("number"), m.optString("device_id")))
            // One of our devices was revoked.
            "device.revoked" -> _events.tryEmit(WsEvent.DeviceRevoked(m.optString("device_id")))
            "sig" -> inboundSig(m)
            // Incoming call ring.
            "ring" -> _events.tryEmit(
                WsEvent.Ring(m.optString("cid"), m.optString("from"),
                    m.optString("from_number"), m.optBoolean("video")))
        }
        return false
    }

    private fun inboundSig(m: JSONObject) {
        val pRaw = m.optJSONObject("p")
        if (pRaw == null) { emitSig(m, null); return }
        // Chunk parts are reassembled; the full body is handled once complete.
        if (Chunking.isChunkPayload(pRaw)) {
            val i = pRaw.optInt("i", -1)
            val n = pRaw.optInt("n")
            val sz = pRaw.optInt("sz")
            val sha = pRaw.optString("sha")
            val d = pRaw.optString("d")
            val fid = pRaw.optString("id")
            when (val res = reassembler.accept(fid, i, n, sz, sha, d)) {
                is Reassembler.Result.Done -> {
                    // A reassembled body that is not valid JSON is dropped silently.
                    val body = runCatching { JSONObject(String(res.payload)) }.getOrNull()
                    if (body != null) inner(m, body)
                }
                else -> { /* partial / dropped → nothing yet */ }
            }
            return
        }
        inner(m, pRaw)
    }

    private fun inner(m: JSONObject, p: JSONObject) {
        // A relayed ack resolves its waiter in [acks] instead of being emitted.
        val ack = SigAck.parse(p)
        if (ack != null) {
            // An ack for an unknown id is dropped, not emitted as a Sig.
            acks[ack.id]?.complete(
                if (SigAck.applied(ack.st)) AckResult.OK else AckResult.FAIL
            )
            return
        }
        emitSig(m, p)
    }

    private fun emitSig(m: JSONObject, p: JSONObject?) {
        _events.tryEmit(
            WsEvent.Sig(
                m.optString("cid"), m.optString("from"), m.optString("from_number"), p,
            )
        )
    }

    // ───────────── outbound ─────────────

    /** Presence subscriptions (trimmed, distinct, at most 100); re-sent after every ready. */
    fun subscribe(numbers: Collection<String>) {
        // For example, [" 30", "30", ""] becomes ["30"].
        subs = numbers.map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(100)
        if (ready) sendSubs()
    }

    private fun sendSubs() { ws?.send(V3Wire.presenceSub(subs)) }

    /**
     * Sends an `op:sig` frame. A body too large for one frame is split into chunk
     * parts ([Chunking]) under one `id`, sent one at a time, each awaiting its own
     * reply; the whole send must finish within [CHUNK_BUDGET_MS].
     *
     * @return SENT / NO_DEVICE / OFFLINE / ERROR. OFFLINE when the connection is not `ready`.
     *
     * `t` = the frame's sig type; default [V3Wire.sigTypeForHpp] of `p`.
     */
    suspend fun sendSig(to: String, p: JSONObject, t: String = V3Wire.sigTypeForHpp(p)): SendResult {
        val s = ws ?: return SendResult.OFFLINE
        if (!ready) return SendResult.OFFLINE
        val raw = p.toString().toByteArray()
        if (!Chunking.needsChunk(raw)) return sendOne(s, to, p, t)
        val parts = runCatching { Chunking.split(raw) }.getOrElse { return SendResult.ERROR }
        val id = UUID.randomUUID().toString()
        val deadline = System.currentTimeMillis() + CHUNK_BUDGET_MS
        for (part in parts) {
            // The deadline is checked only before each part. A part started just before it may
            // still wait PART_TIMEOUT_MS, so the send can take up to about 30s (25s + 5s).
            if (System.currentTimeMillis() > deadline) return SendResult.ERROR
            val r = sendOne(s, to, Chunking.wssPayload(id, part), t, PART_TIMEOUT_MS)
            // Later parts are never sent once one part fails.
            if (r != SendResult.SENT) return r   // a failed part fails the whole send
        }
        return SendResult.SENT
    }

    private suspend fun sendOne(
        sock: WebSocket, to: String, p: JSONObject, t: String,
        timeoutMs: Long = SIG_TIMEOUT_MS,
    ): SendResult {
        // The payload limit of 60000 bytes leaves room for the envelope inside MAX_WIRE_FRAME
        // (65536).
        if (V3Wire.pBytes(p) > V3Wire.MAX_P) return SendResult.ERROR
        val cid = V3Wire.cid()
        // The waiter is registered before the send, so a reply that arrives at once is not lost.
        val done = pending.expect(cid)
        val f = V3Wire.sig(to, cid, t, p)
        if (f.toByteArray().size > MAX_WIRE_FRAME || !sock.send(f)) {
            pending.drop(cid); return SendResult.ERROR
        }
        return withTimeoutOrNull(timeoutMs) { done.await() } ?: run {
            pending.drop(cid); SendResult.ERROR
        }
    }

    /**
     * Registers a waiter for the ack of `id`. The map is cleared when it grows
     * past [MAX_ACKS].
     */
    fun expectAck(id: String) {
        if (id.isEmpty()) return
        // A clear happens only once the map already holds more than 512 entries, and it drops
        // every waiter, not just old ones.
        if (acks.size > MAX_ACKS) acks.clear()
        // putIfAbsent keeps an existing waiter for a duplicate id.
        acks.putIfAbsent(id, CompletableDeferred())
    }

    /** True only when the ack for `id` arrives as OK within [timeoutMs]. */
    suspend fun awaitAck(id: String, timeoutMs: Long = ACK_TIMEOUT_MS): Boolean =
        awaitAckResult(id, timeoutMs) == AckResult.OK

    /** Full delivery result (OK / FAIL / TIMEOUT); the waiter is removed afterwards. */
    suspend fun awaitAckResult(id: String, timeoutMs: Long = ACK_TIMEOUT_MS): AckResult {
        // An ack that arrives with no waiter is discarded in inner(). expectAck must therefore run
        // before the ack can arrive, or this returns TIMEOUT at once.
        val d = acks[id] ?: return AckResult.TIMEOUT
        // The waiter is removed whatever the outcome.
        return (withTimeoutOrNull(timeoutMs) { d.await() } ?: AckResult.TIMEOUT).also { acks.remove(id) }
    }

    /** Forgets the waiter for `id`. */
    fun dropAck(id: String) {
        acks.remove(id)
    }

    /** Sends a call ring and waits for its reply under `cid`. */
    suspend fun sendRing(to: String, cid: String, video: Boolean): SendResult {
        val s = ws ?: return SendResult.OFFLINE
        if (!ready) return SendResult.OFFLINE
        val done = pending.expect(cid)
        // Replies are matched by the caller's cid, so it must be unique among pending sends.
        if (!s.send(V3Wire.ring(to, cid, video))) { pending.drop(cid); return SendResult.ERROR }
        return withTimeoutOrNull(SIG_TIMEOUT_MS) { done.await() } ?: run {
            pending.drop(cid); SendResult.ERROR
        }
    }

    /** Asks the server to push `kind` to `to`; false when not ready. */
    @Throws(JSONException::class)
    fun wake(to: String, kind: String): Boolean {
        val s = ws ?: return false
        if (!ready) return false
        // False also when OkHttp refuses to enqueue the frame.
        return s.send(V3Wire.push(to, kind))
    }

    companion object {
        const val PING_MS = 25_000L
        const val SIG_TIMEOUT_MS = 10_000L
        const val PART_TIMEOUT_MS = 5_000L
        const val CHUNK_BUDGET_MS = 25_000L  // ολικό deadline για multipart
        /**
         * 70s is more than 2 × 25s = 50s, so two quiet ping intervals alone do not close the
         * socket.
         */
        const val STALE_MS = 70_000L         // longer than 2×PING → liveness guard
        const val ACK_TIMEOUT_MS = 15_000L   // default wait for an ack
        const val MAX_ACKS = 512             // cleanup ceiling for ack waiters
        const val MAX_WIRE_FRAME = 65_536    // largest outbound WS frame
        const val TAG = "HellasWS"
    }
}
