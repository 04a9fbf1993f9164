/*
 * Keeps one process-wide WebRTC PeerConnectionFactory and builds the ICE servers and configuration
 * for new connections. initialize sets up the native library once under a lock. data creates the
 * factory lazily with double-checked locking and calls initialize itself, so callers may skip it.
 * iceServers turns a Turn into STUN and TURN entries with a fallback STUN server, and rtcConfig
 * wraps that list for Unified Plan.
 */
package gr.peldero.hellas.p2p

import android.content.Context
import gr.peldero.hellas.net.Turn
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory

/**
 * Μία διεργασία, ένα `PeerConnectionFactory`.
 */
object RtcFactory {
    /**
     * Volatile, so the unlocked read in data sees a fully built factory.
     */
    @Volatile
    private var factory: PeerConnectionFactory? = null
    @Volatile
    private var initialized = false

    /** Αρχικοποίηση του native κώδικα. Ασφαλές να κληθεί πολλές φορές. */
    fun initialize(ctx: Context) {
        synchronized(this) {
            // Later calls return here, so only the first context's application context is used.
            if (initialized) return
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext)
                    .setEnableInternalTracer(false)
                    .setFieldTrials("WebRtcHideLocalIpsWithMdns/Disabled/WebRTC-Audio-Red-For-Opus/Enabled/WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/")
                    .createInitializationOptions()
            )
            initialized = true
        }
    }

    fun data(ctx: Context): PeerConnectionFactory {
        // Fast path without the lock; the second check stops two threads that both saw null from
        // building two factories.
        factory?.let { return it }
        synchronized(this) {
            factory?.let { return it }
            initialize(ctx)
            val f = PeerConnectionFactory
                .builder()
                .setOptions(
                    PeerConnectionFactory.Options().apply {
                        // αγνοεί τα loopback adapters
                        networkIgnoreMask = 16
                    }
                )
                .createPeerConnectionFactory()
            factory = f
            return f
        }
    }

    /**
     * Οι ICE servers από το [Turn]· αν δεν υπάρχει κανένας, ένας προεπιλεγμένος STUN.
     */
    fun iceServers(t: Turn?): List<PeerConnection.IceServer> {
        val servers = mutableListOf<PeerConnection.IceServer>()
        t?.let { turn ->
            if (turn.stun.isNotEmpty()) servers += PeerConnection
                .IceServer
                .builder(turn.stun)
                .createIceServer()
            // Only the TURN entry carries username and credential.
            if (turn.uris.isNotEmpty()) servers += PeerConnection
                .IceServer
                .builder(turn.uris)
                .setUsername(turn.username)
                .setPassword(turn.credential)
                .createIceServer()
        }
        // Used when t is null or both its stun and uris are empty.
        if (servers.isEmpty()) servers += PeerConnection.IceServer
            .builder("stun:relay.example:3478")
            .createIceServer()
        return servers
    }

    fun rtcConfig(ice: List<PeerConnection.IceServer>): PeerConnection.RTCConfiguration =
        PeerConnection.RTCConfiguration(ice).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // ALL allows host, reflexive and relay candidates, not only relayed ones.
            iceTransportsType = PeerConnection.IceTransportsType.ALL
        }
}
