package gr.peldero.hellas.call

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import livekit.org.webrtc.AudioSource
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.CameraVideoCapturer
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RtpSender
import livekit.org.webrtc.RtpTransceiver
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoSource
import livekit.org.webrtc.VideoTrack
import livekit.org.webrtc.audio.JavaAudioDeviceModule

// This file is an excerpt: the last part of P2PCallEngine, covering teardown, media release,
// the guest peer connection, held state and the state update helper. The members used here
// but declared elsewhere in the class are:
//   public fun dispose()
//   private fun iceServers(): List<PeerConnection.IceServer>
//   private fun rtcConfiguration(ice: List<out PeerConnection.IceServer>): PeerConnection.RTCConfiguration
//   private fun unwatchNetwork()
class P2PCallEngine internal constructor(
    private val isCaller: Boolean,
    private val video: Boolean,
    private val host: P2PCallEngine? = null,
) {

    private val _state: MutableStateFlow<P2PState>
    private val scope: CoroutineScope
    private val observer: PeerConnection.Observer
    private val tornDown = AtomicBoolean(false)

    private var adm: JavaAudioDeviceModule? = null
    private var factory: PeerConnectionFactory? = null
    private var pc: PeerConnection? = null
    private var capturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var audioSender: RtpSender? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var videoSender: RtpSender? = null
    private var remoteVideoTrack: VideoTrack? = null

    /** host: οι ενεργές κλήσεις πάνω στα κοινά media — το media κρατιέται μέχρι να κλείσουν όλες. */
    private val guests = AtomicInteger(0)
    @Volatile
    private var mediaReleasePending = false
    private val mediaLock = Any()

    private var frameLoggerJob: Job? = null
    private var watchdogJob: Job? = null

    // Flow/renegotiation
    private var iceTimerJob: Job? = null
    private var answerTimerJob: Job? = null
    private var signallingJob: Job? = null

    private fun teardownAsync() {
        // Only the first call runs teardown; later calls return at once, so a guest can never call
        // guestDone twice for the same call.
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
            // A guest never disposes the host's factory or tracks; it only drops its references
            // and gives its count back to the host.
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
     * Capture stops before the capturer is disposed, tracks go before their sources, and the
     * factory goes last, after everything it created. Each step runs in its own runCatching, so
     * one failure does not skip the rest.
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
        // Clearing the flag means a later guestDone with zero guests will not release a second
        // time.
        mediaReleasePending = false
        Log.i("HellasP2P", "κοινά μέσα (κάμερα/μικρόφωνο) απελευθερώθηκαν")
    }

    /** Host-mode: η κλήση ενός guest πάνω στα κοινά μέσα του host. */
    private fun buildGuestPeerConnection(h: P2PCallEngine) {
        val f = h.factory ?: error("host χωρίς factory")
        // The count is raised before the peer connection exists. If creation returns null,
        // guestDone undoes it before error() throws.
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
                // With no host camera track, a receive-only video transceiver still lets the
                // remote side send video.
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
                hasRemoteVideo = videoTrack != null,
            )
        }
    }

    /** Η κλήση ενός guest τερμάτισε — όταν φύγει η τελευταία και υπάρχει εκκρεμές release,
     *  ο host απελευθερώνει τα μικρόφωνα/κάμερα. */
    internal fun guestDone() {
        val (remaining, pending) = synchronized(mediaLock) {
            // The count is clamped back to zero if it goes negative, but the unclamped value is
            // returned, and the check below treats any value at or under zero as the last guest
            // leaving.
            val r = guests.decrementAndGet()
            if (r < 0) guests.set(0)
            r to mediaReleasePending
        }
        if (remaining <= 0 && pending) CallCleanup.shutdown({ releaseMedia() })
    }

    val guestCount: Int get() = guests.get()

    /**
     * Αναμονή: αφαιρεί τα τοπικά tracks από τους senders και σιγεί τον εισερχόμενο ήχο·
     * οι senders κρατιούνται.
     */
    fun setHeld(held: Boolean) {
        // Repeating the same held value does nothing, so there is no second setTrack or log.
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

    private fun update(block: (P2PState) -> P2PState) {
        // The block may run more than once under contention, so it must be free of side effects. A
        // block that returns an equal state writes nothing.
        while (true) { val prev = _state.value; val next = block(prev); if (next == prev || _state.compareAndSet(prev, next)) return }
    }

    companion object {
        private fun failState(s: String, it: P2PState) =
            it.copy(terminal = true, status = "Η σύνδεση απέτυχε: $s")
    }

    private class Tier(val h: Int, val w: Int, val fps: Int, val bps: Int)
}
