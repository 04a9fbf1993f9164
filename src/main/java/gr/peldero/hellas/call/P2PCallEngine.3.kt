package gr.peldero.hellas.call

import android.content.Context
import android.os.Build
import android.os.PowerManager
import kotlinx.coroutines.flow.MutableStateFlow
import livekit.org.webrtc.PeerConnection
import org.json.JSONException
import org.json.JSONObject

class P2PCallEngine(
    private val appContext: Context,
    private val video: Boolean,
    private val _state: MutableStateFlow<P2PState>,
) {
    private var pc: PeerConnection? = null
    @Volatile private var remoteH264Level = 0
    @Volatile private var remoteH265Level = 0
    // Previous poll's counters, used to turn cumulative stats into rates.
    private var lastRxBytes = 0L; private var lastTxBytes = 0L; private var lastQAt = 0L
    private var lastLost = 0L; private var lastRecv = 0L

    private fun pollQuality() {
        runCatching {
            pc?.getStats { report ->
                runCatching {
                var rxW = 0; var rxH = 0; var rxFps = 0; var txW = 0; var txH = 0
                // It stays -1 when no nominated, succeeded pair exists. accStats skips -1 samples.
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
                            rxBytes += numberOf(m["bytesReceived"]).toLong()
                            lost += numberOf(m["packetsLost"]).toLong()
                            recv += numberOf(m["packetsReceived"]).toLong()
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
                            m["currentRoundTripTime"]?.let { rttMs = (numberOf(it) * 1000).toInt() }
                            m["availableOutgoingBitrate"]?.let { availKbps = (numberOf(it) / 1000).toInt() }
                        }
                    }
                }
                // codecId points to a separate codec stats entry. Its mimeType, such as
                // "video/H264", gives "H264". With no outbound video the codec is empty.
                val codec = ((report.statsMap[codecId]?.members?.get("mimeType")) as? String)
                    ?.substringAfter('/') ?: ""
                val now = System.currentTimeMillis()
                val dt = if (lastQAt > 0) (now - lastQAt) / 1000.0 else 0.0
                // Cumulative byte counters become kbps over the gap since the last poll. For
                // example, 125000 new bytes over 0.5 s gives 125000*8/1000/0.5 = 2000. The first
                // poll has no baseline, so it reports 0. A negative delta, from a counter that
                // shrank when a stream went away, is clamped to 0.
                val rxKbps = if (dt > 0) (((rxBytes - lastRxBytes) * 8 / 1000.0 / dt).toInt()).coerceAtLeast(0) else 0
                val txKbps = if (dt > 0) (((txBytes - lastTxBytes) * 8 / 1000.0 / dt).toInt()).coerceAtLeast(0) else 0
                lastRxBytes = rxBytes; lastTxBytes = txBytes; lastQAt = now
                // The per-poll loss comes from counter deltas, clamped because packetsLost can go
                // down. For example, 5 lost and 95 received gives 5%.
                val dLost = (lost - lastLost).coerceAtLeast(0); val dRecv = (recv - lastRecv).coerceAtLeast(0)
                lastLost = lost; lastRecv = recv
                val lossPct = if (dLost + dRecv > 0) dLost * 100f / (dLost + dRecv) else 0f
                update { it.copy(
                    rxW = rxW, rxH = rxH, rxFps = rxFps, txW = txW, txH = txH,
                    rttMs = rttMs, jitterMs = jitterMs,
                    lossPct = lossPct,
                    rxKbps = rxKbps, txKbps = txKbps, availKbps = availKbps, codec = codec
                ) }
                // This reads the state after the update. Fields set elsewhere, such as sendTier
                // and pairType, are therefore sampled as well.
                if (_state.value.connected) accStats(_state.value)
                adapt(availKbps, lossPct, rttMs, qlr, txFps, srcFps)
                checkEncoderStall(codec, framesEnc)
                }
            }
        }
    }

    /**
     * Missing or non-numeric members read as 0.0.
     */
    private fun numberOf(v: Any?) = (v as? Number)?.toDouble() ?: 0.0

    // Session quality accumulators; qualitySummary() builds its report from them.
    private var stRttSum = 0L; private var stRttN = 0; private var stRttMax = 0
    private var stLossSum = 0.0; private var stLossN = 0; private var stLossMax = 0f
    private val stRes = HashMap<String, Int>()       // received resolution -> sample count
    private var stFpsSum = 0L; private var stFpsN = 0
    private var stFreeze = 0                          // rx_fps==0 -> freeze count
    private val stTx = HashMap<Int, Int>()            // sent tier -> sample count
    private var stDirect = 0; private var stRelay = 0; private var stNet = ""

    /**
     * Synchronized with qualitySummary, because this runs from the stats callback.
     */
    @Synchronized private fun accStats(st: P2PState) {
        if (st.rttMs >= 0) { stRttSum += st.rttMs; stRttN++; if (st.rttMs > stRttMax) stRttMax = st.rttMs }
        stLossSum += st.lossPct; stLossN++; if (st.lossPct > stLossMax) stLossMax = st.lossPct
        if (video && st.remoteVideo) {
            if (st.rxW > 0 && st.rxH > 0)
                // Portrait and landscape count as one key. 720x1280 and 1280x720 both become
                // "1280x720".
                stRes.merge("${maxOf(st.rxW, st.rxH)}x${minOf(st.rxW, st.rxH)}", 1, Int::plus)
            stFpsSum += st.rxFps; stFpsN++
            if (st.rxFps == 0) stFreeze++
        }
        if (st.sendTier > 0) stTx.merge(st.sendTier, 1, Int::plus)
        if (st.pairType == "relay") stRelay++ else if (st.pairType.isNotBlank()) stDirect++
        if (st.network.isNotBlank()) stNet = st.network
    }

    @Throws(JSONException::class)
    @Synchronized fun qualitySummary(): JSONObject = JSONObject().apply {
        put("samples", stLossN)
        if (stRttN > 0) { put("rtt_avg", (stRttSum / stRttN).toInt()); put("rtt_max", stRttMax) }
        if (stLossN > 0) {
            // Rounds to two decimals, so 1.2345 becomes 1.23.
            put("loss_avg", Math.round(stLossSum / stLossN * 100) / 100.0)
            put("loss_max", Math.round(stLossMax * 100) / 100.0)
        }
        // This picks the most frequent resolution. Ties resolve in HashMap iteration order.
        stRes.maxByOrNull { it.value }?.let { put("rx_res", it.key) }
        if (stFpsN > 0) { put("rx_fps", (stFpsSum / stFpsN).toInt()); put("freezes", stFreeze) }
        stTx.maxByOrNull { it.value }?.let { put("tx_h", it.key) }
        _state.value.codec.takeIf { it.isNotBlank() }?.let { put("codec", it) }
        if (stNet.isNotBlank()) put("net", stNet)
        // Integer percent: 3 direct and 1 relay gives 75. A blank pairType counts as neither.
        if (stDirect + stRelay > 0) put("direct_pct", stDirect * 100 / (stDirect + stRelay))
        put("video", video)
    }

    // ── Capability-aware sender cap ──────────────────────────────────────
    // Ανώτατο tier αποστολής (0..3) και η αιτία του: thermal/battery,
    // relay με χαμηλό διαθέσιμο bitrate, ή όρια codec/level του peer.
    private fun capIdx(): Pair<Int, String> {
        val pm = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val thermal = if (Build.VERSION.SDK_INT >= 29 && pm != null) pm.currentThermalStatus else 0
        // The order sets precedence: severe or moderate heat wins over power saving, which wins
        // over light heat. Below API 29 the thermal status is treated as 0.
        if (thermal >= 3) return 0 to "thermal"
        if (thermal >= 2) return 1 to "thermal"
        if (pm != null && pm.isPowerSaveMode) return 1 to "battery"
        if (thermal >= 1) return 2 to "thermal"
        if (_state.value.pairType == "relay" && _state.value.availKbps < 4000) return 2 to ""
        // Until the remote level is set, it stays 0, so H264 and H265 stay capped at tier 2.
        if (_state.value.codec.equals("H264", true) && (remoteH264Level < 40 || !H264Caps.canEncode1080)) return 2 to ""
        if (_state.value.codec.equals("VP8", true)) return 2 to ""
        if (_state.value.codec.equals("H265", true) && (remoteH265Level < 120 || !HevcCheck.canEncode1080)) return 2 to ""
        return 3 to ""
    }

    companion object
}
