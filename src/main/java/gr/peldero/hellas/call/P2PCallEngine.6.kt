package gr.peldero.hellas.call

import android.content.Context
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RtpCapabilities
import livekit.org.webrtc.RtpParameters
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription

class P2PCallEngine(
    private val context: Context,
    internal val video: Boolean,
    private val iceServers: List<PeerConnection.IceServer>,
    private val preferH264: Boolean,
    private val preferH265: Boolean,
    private val h265Only: Boolean,
    private val videoPriority: Int,
    private val tiers: List<Tier>,
    private val transportPolicy: PeerConnection.IceTransportsType = PeerConnection.IceTransportsType.ALL,
    private val videoTrackReady: Boolean = true,
    private val enableAec3: Boolean = true,
    private val videoTiming: VideoTiming? = null
) {
    companion object {
        private const val TAG = "HellasP2P"
    }

    /** One video quality step: size, frame rate and bitrate ceiling. */
    class Tier(val h: Int, val w: Int, val fps: Int, val bps: Int)

    internal val _state = MutableStateFlow(P2PState())

    private var factory: PeerConnectionFactory? = null
    @Volatile internal var hevcForced = false
    @Volatile internal var peerH265Only = false
    @Volatile private var remoteH265Level = 0
    private var hevcLogged = false
    private var pc: PeerConnection? = null
    @Volatile private var tierIdx = 0
    @Volatile private var audioTargetBps = 0

    private fun forceHevc(conn: PeerConnection): Boolean {
        val f = factory ?: return false
        if (!canSendRecvHevc()) return false
        val vid = MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
        val caps = runCatching { f.getRtpReceiverCapabilities(vid).codecs }.getOrNull().orEmpty()
        val only = CodecOrder.onlyHevc(caps) { it.name }
        // Returns false when the filtered list holds no H265, so the caller can fall back.
        if (only.none { it.name.equals("H265", true) }) return false
        for (t in conn.transceivers) {
            if (t.mediaType != vid) continue
            val r = runCatching { t.setCodecPreferences(only) }
            Log.i(TAG, "codecPrefs VIDEO: ΜΟΝΟ H.265 (${only.joinToString { it.name }}) → ${r.exceptionOrNull()?.message ?: "ok"}")
        }
        return true
    }

    private fun applyCodecPreferences(conn: PeerConnection) {
        val f = factory ?: return
        // Ήχος: πρώτα RED
        applyPrefs(conn, f, MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) { caps ->
            if (caps.any { it.name.equals("red", true) }) CodecOrder.preferRed(caps) { it.name }
            else { Log.w(TAG, "codecPrefs: χωρίς RED ήχου"); null }
        }
        // The capability log is written once per engine, not on every renegotiation.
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
                update { it.copy(h265Fallback = true) }
            }
        }
        // H.265 is offered only when this device can both send and receive it, even if h265Only is
        // set.
        val offerHevc = (preferH265 || h265Only) && canHevc
        // Βίντεο: H.265 ή H.264 μπροστά, αλλιώς μένει η σειρά του SDK
        if (video && (preferH264 || offerHevc)) {
            applyPrefs(conn, f, MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) { caps ->
                val hasHevc = offerHevc && caps.any { it.name.equals("H265", true) }
                // With neither H.265 nor H.264 available, null leaves the SDK's default order in
                // place.
                if (!hasHevc && caps.none { it.name.equals("H264", true) }) {
                    Log.w(TAG, "codecPrefs: χωρίς H.265/H.264 → VP8")
                    return@applyPrefs null
                }
                // Without preferH264, the list goes through CodecOrder.withoutName for H264 before
                // H.265 is placed.
                val l = if (preferH264) CodecOrder.preferH264(caps, { it.name }, { it.parameters ?: emptyMap() })
                else CodecOrder.withoutName(caps, "H264") { it.name }
                // When H.265 is not offered, it is moved to the end instead of being dropped.
                if (hasHevc) CodecOrder.preferHevc(l) { it.name } else CodecOrder.hevcLast(l) { it.name }
            }
        }
    }

    private fun applyPrefs(
        conn: PeerConnection, f: PeerConnectionFactory, type: MediaStreamTrack.MediaType,
        build: (List<RtpCapabilities.CodecCapability>) -> List<RtpCapabilities.CodecCapability>?
    ) {
        // Receiver capabilities are the source list. If the query fails, build gets an empty list.
        val caps = runCatching { f.getRtpReceiverCapabilities(type) }.getOrNull()?.codecs.orEmpty()
        // A null result leaves every transceiver of this media type unchanged.
        val ordered = build(caps) ?: return
        for (t in conn.transceivers) {
            if (t.mediaType != type) continue
            // "codec/profile-level-id" for the first three codecs
            val kinds = ordered.take(3).joinToString { c ->
                val profile = c.parameters?.get("profile-level-id")
                c.name + (if (profile != null) "/$profile" else "")
            }
            // Both a thrown exception and an error result are logged rather than thrown, so the
            // offer or answer still proceeds.
            val res = runCatching { t.setCodecPreferences(ordered) }
            val status = res.exceptionOrNull()?.message
                ?: if (res.getOrNull()?.isError == true) "error" else "ok"
            Log.i(TAG, "codecPrefs ${type.name}: $kinds → $status")
        }
    }

    internal fun applySenderLimits(conn: PeerConnection) {
        for (sender in conn.senders) {
            // Senders without a track are skipped, since their kind cannot be known.
            val kind = sender.track()?.kind() ?: continue
            val params = sender.parameters
            if (params == null || params.encodings.isEmpty()) continue
            for (enc in params.encodings) {
                if (kind == "video") {
                    // Precondition: tiers must be non-empty and tierIdx a valid index into it, or
                    // this throws on the first video encoding.
                    val tier = tiers[tierIdx]
                    // Relayed paths are capped at 2 Mbps
                    enc.maxBitrateBps = if (_state.value.pairType == "relay") minOf(tier.bps, 2_000_000) else tier.bps
                    enc.minBitrateBps = 120_000
                    enc.maxFramerate = tier.fps
                    continue
                }
                // Audio uses the current audioTargetBps as it stands, with a 16 kbps floor.
                enc.maxBitrateBps = audioTargetBps
                enc.minBitrateBps = 16_000
            }
            if (kind == "video") {
                // videoPriority 1 keeps resolution, 2 keeps frame rate, and any other value
                // balances the two.
                params.degradationPreference = when (videoPriority) {
                    1 -> RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
                    2 -> RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE
                    else -> RtpParameters.DegradationPreference.BALANCED
                }
            }
            // A rejected setParameters is only logged; the call continues with the previous sender
            // parameters.
            runCatching { sender.setParameters(params) }.exceptionOrNull()?.let {
                Log.w(TAG, "sender params: ${it.message}")
            }
        }
    }

    private fun createOfferInternal() {
        val c = pc ?: return
        val constraints = MediaConstraints()
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (video) "true" else "false"))
        // Preferences must be set on the transceivers before createOffer, so the offer SDP already
        // lists codecs in this order.
        applyCodecPreferences(c)
        c.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                if (sdp == null) {
                    fail("createOffer: κενό SDP")
                    return
                }
                val tuned = SessionDescription(sdp.type, tuneSdp(sdp.description))
                c.setLocalDescription(object : SdpObserver {
                    override fun onCreateSuccess(sdp: SessionDescription?) {}
                    override fun onCreateFailure(error: String?) {}
                    override fun onSetSuccess() {
                        // Limits are applied only after the local description is set, and again
                        // for every offer or answer.
                        applySenderLimits(c)
                    }
                    override fun onSetFailure(error: String?) {
                        fail("setLocalDescription: $error")
                    }
                }, tuned)
            }

            override fun onCreateFailure(error: String?) {
                fail("createOffer: $error")
            }

            override fun onSetFailure(error: String?) {}

            override fun onSetSuccess() {}
        }, constraints)
    }

    private fun createAnswerInternal(iceRestart: Boolean = false, rs: Int = 0) {
        val c = pc ?: return
        val constraints = MediaConstraints()
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (video) "true" else "false"))
        // Codec forcing is skipped on an ICE restart, so the codec set chosen for the call is not
        // altered by a restart answer.
        if (video && (h265Only || peerH265Only) && !iceRestart) {
            // The remote level is checked first, so forceHevc runs only when the offer carried
            // H.265. A false result falls back to H.264 and flags it in state.
            val forced = remoteH265Level > 0 && forceHevc(c)
            Log.i(
                TAG,
                if (forced) "απάντηση ΜΟΝΟ με H.265"
                else "Μόνο H.265 αδύνατο (προσφορά H265=${remoteH265Level > 0}, εμείς=${canSendRecvHevc()}) → H.264"
            )
            if (!forced) {
                update { it.copy(h265Fallback = true) }
            }
        }
        c.createAnswer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                if (sdp == null) {
                    fail("createAnswer: κενό SDP")
                    return
                }
                val tuned = SessionDescription(sdp.type, tuneSdp(sdp.description))
                c.setLocalDescription(object : SdpObserver {
                    override fun onCreateSuccess(sdp: SessionDescription?) {}
                    override fun onCreateFailure(error: String?) {}
                    override fun onSetSuccess() {
                        applySenderLimits(c)
                    }
                    override fun onSetFailure(error: String?) {
                        // A failed restart answer is only logged and leaves the call running; only
                        // the initial answer ends it through fail().
                        if (iceRestart) {
                            Log.w(TAG, "setLocalDescription(restart $rs): $error")
                            return
                        }
                        fail("setLocalDescription: $error")
                    }
                }, tuned)
            }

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
}
