package gr.peldero.hellas.call

import android.content.Context
import android.util.Log
import gr.peldero.hellas.net.Turn
import gr.peldero.hellas.p2p.RtcFactory
import livekit.org.webrtc.AudioSource
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.Camera2Enumerator
import livekit.org.webrtc.CameraVideoCapturer
import livekit.org.webrtc.DefaultVideoDecoderFactory
import livekit.org.webrtc.DefaultVideoEncoderFactory
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.HellasCamera2Capturer
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RtpSender
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoSink
import livekit.org.webrtc.VideoSource
import livekit.org.webrtc.VideoTrack
import livekit.org.webrtc.audio.JavaAudioDeviceModule

// This file shows part of the P2PCallEngine class. This part sets up the ICE and
// SDP handling, builds the peer connection and camera, and checks HEVC support.
// Members used here but declared in other parts of the class:
//   fun restartCapture()
//   private fun buildGuestPeerConnection(host: P2PCallEngine)
//   fun update(block: (P2PState) -> P2PState)
//   class Tier
// The initialisation of tiers and observer also lives in those other parts.
class P2PCallEngine(
    private val appContext: Context,
    private val isCaller: Boolean,
    val video: Boolean,
    private val eglContext: EglBase.Context,
    private val preferH264: Boolean,
    private val host: P2PCallEngine?,
) {

    @Volatile private var turnCfg: Turn? = null
    private var cachedIce: List<PeerConnection.IceServer>? = null
    /**
     * Once built, the list is reused, so a turnCfg set later changes nothing unless cachedIce is
     * cleared.
     */
    private fun iceServers(): List<PeerConnection.IceServer> = cachedIce ?: buildIce()

    private var factory: PeerConnectionFactory? = null
    private val observer: PeerConnection.Observer

    private val tiers: List<Tier>
    @Volatile private var tierIdx = 0

    @Volatile private var switching = false

    internal var localSink: VideoSink? = null
    private var capturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    private var pc: PeerConnection? = null
    private var audioTrack: AudioTrack? = null
    private var videoTrack: VideoTrack? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null
    private var audioSender: RtpSender? = null
    private var videoSender: RtpSender? = null

    private var adm: JavaAudioDeviceModule? = null

    companion object {
        const val AUDIO_LABEL = "p2p-audio0"
        const val VIDEO_LABEL = "p2p-video0"
    }

    private fun buildIce(): List<PeerConnection.IceServer> {
        val cfg = turnCfg
        val list = RtcFactory.iceServers(cfg)
        cachedIce = list
        Log.i("HellasP2P", "ICE: ${list.size} servers (TURN=${cfg != null})")
        return list
    }

    private fun rtcConfiguration(ice: List<PeerConnection.IceServer>) =
        PeerConnection.RTCConfiguration(ice).apply {
            runCatching { iceCandidatePoolSize = 1 }
            iceTransportsType = PeerConnection.IceTransportsType.ALL
            disableIPv6OnWifi = true
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            // Keeps gathering candidates after connecting so network changes can be picked up.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            iceTransportsType = PeerConnection.IceTransportsType.ALL
        }

    private fun buildPeerConnection() {
        RtcFactory.initialize(appContext)

        // A guest returns here and builds none of the audio module, factory or tracks below.
        host?.let { buildGuestPeerConnection(it); return }

        // If the audio module fails to build, the factory is built without an explicit one rather
        // than the call failing.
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

        // Throws if no connection is made, but the factory is already stored at that point.
        val localPc = f.createPeerConnection(rtcConfiguration(iceServers()), observer)
            ?: error("createPeerConnection = null")
        pc = localPc
        Log.i("HellasP2P", "pc created")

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
        // Audio and video share one stream id so the remote side groups them into a single stream.
        audioSender = localPc.addTrack(aTrack, listOf("hellas-p2p"))

        if (video) {
            val vSource = f.createVideoSource(false)
            val vTrack = f.createVideoTrack(VIDEO_LABEL, vSource)
            videoSource = vSource
            videoTrack = vTrack
            videoSender = localPc.addTrack(vTrack, listOf("hellas-p2p"))
            // The preview sink is attached before capture starts, so it gets the first frames.
            localSink?.let { vTrack.addSink(it) }
            // Camera errors are caught inside, so the call goes on with audio only.
            startCamera(vSource)
        }

        update {
            it.copy(
                status = if (isCaller) "Δημιουργία προσφοράς…" else "Αναμονή προσφοράς…",
            )
        }
    }

    private fun startCamera(videoSource: VideoSource) {
        runCatching {
            // Inside the handler object `this` means the handler, so the engine is captured here.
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
                        // While a switch is running, recovery is skipped so the two do not fight
                        // over the camera.
                        if (!engine.switching) engine.restartCapture()
                    }
                    override fun onCameraOpening(cameraName: String) { Log.i("HellasP2P", "camera opening: $cameraName") }
                    override fun onFirstFrameAvailable() {
                        Log.i("HellasP2P", "camera first frame")
                        engine.update { it.copy(localReady = true) }
                    }
                    override fun onCameraClosed() { Log.i("HellasP2P", "camera closed") }
                },
            )
            val helper = SurfaceTextureHelper.create("HellasP2PCapture", eglContext)
            capturer.initialize(helper, appContext, videoSource.capturerObserver)
            capturer.startCapture(1280, 720, 30)
            this.capturer = capturer
            surfaceTextureHelper = helper
            // Marks the camera ready as soon as capture starts, and onFirstFrameAvailable sets it
            // again later.
            update { it.copy(localReady = true) }
        }.onFailure {
            Log.w("HellasP2P", "camera failed (φωνητική μόνο): ${it.message}")
            update { st -> st.copy(localReady = false) }
        }
    }

    private fun withStartBitrate(sdp: String): String {
        if (!video) return sdp
        // Sends 60% of the current tier's rate, clamped to 300–2500 kbps. For example, a tier of
        // 2,000,000 bps gives 1200 kbps, and 400,000 bps gives 240, which is raised to 300.
        val targetKbps = (tiers[tierIdx].bps * 0.6 / 1000).toInt().coerceIn(300, 2500)
        val lines = sdp.split("\r\n").toMutableList()
        // Only these four codecs at a 90000 Hz clock get a start bitrate. H265 payload types are
        // not matched, so they are left as they are.
        val videoPts = Regex("a=rtpmap:(\\d+) (H264|VP8|VP9|AV1)/90000", RegexOption.IGNORE_CASE)
            .findAll(sdp).map { it.groupValues[1] }.toList()
        for (pt in videoPts) {
            // Only the first fmtp line for each payload type is edited. An existing start bitrate
            // is kept, and a payload with no fmtp line gets a new one right after its rtpmap.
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

    private fun tuneSdp(sdp0: String): String {
        var sdp = if (preferH264 && H264Caps.canDecode1080) CodecOrder.raiseH264Level(sdp0) else sdp0
        // Only the first opus payload type is tuned. With no opus, the SDP still comes back with
        // the H264 level change from the line above.
        val pt = Regex("a=rtpmap:(\\d+) opus/48000").find(sdp)?.groupValues?.get(1) ?: return sdp
        val lines = sdp.split("\r\n").toMutableList()
        val fmtpIdx = lines.indexOfFirst { it.startsWith("a=fmtp:$pt ") }
        if (fmtpIdx < 0) {
            // If the rtpmap line is also missing, the SDP is returned without opus parameters.
            val r = lines.indexOfFirst { it.startsWith("a=rtpmap:$pt ") }
            if (r >= 0) lines.add(r + 1, "a=fmtp:$pt useinbandfec=1;stereo=0;sprop-stereo=0;maxaveragebitrate=40000;cbr=0;usedtx=0;useinbandfec=1")
        } else {
            // Drops every parameter that the fixed set below will set again and keeps the rest, so
            // nothing ends up set to two values.
            val keep = lines[fmtpIdx].removePrefix("a=fmtp:$pt ").split(";")
                .map { it.trim() }
                .filter { it.isNotBlank() && !it.startsWith("useinbandfec") && !it.startsWith("stereo") &&
                    !it.startsWith("sprop-stereo") && !it.startsWith("maxaveragebitrate") &&
                    !it.startsWith("cbr") && !it.startsWith("usedtx") }
            lines[fmtpIdx] = "a=fmtp:$pt ${(keep + "useinbandfec=1;stereo=0;sprop-stereo=0;maxaveragebitrate=40000;cbr=0;usedtx=0;useinbandfec=1".split(";")).joinToString(";")}"
        }
        return lines.joinToString("\r\n")
    }

    private fun canSendRecvHevc(): Boolean {
        // A guest engine never builds a factory, so it always reports no HEVC. HEVC counts only
        // when both send and receive list H265, and any error means no.
        val f = factory ?: return false
        val sendHevc = runCatching { f.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO).codecs }
            .getOrNull().orEmpty().any { it.name.equals("H265", true) }
        if (!sendHevc) return false
        return runCatching { f.getRtpReceiverCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO).codecs }
            .getOrNull().orEmpty().any { it.name.equals("H265", true) }
    }
}
