package gr.peldero.hellas.call

import android.util.Log

import livekit.org.webrtc.CameraVideoCapturer

/** Σταματά και ξαναξεκινά τη λήψη της κάμερας στις διαστάσεις του tier. */
internal fun restartCameraCapture(tier: P2PCallEngine.Tier, capturer: CameraVideoCapturer) {
    // A stop failure is ignored so that start is still attempted.
    runCatching { capturer.stopCapture() }
    runCatching { capturer.startCapture(tier.w, tier.h, tier.fps) }
        .exceptionOrNull()?.let { Log.w("HellasP2P", "camera restart: ${it.message}") }
    // Logged even when start failed.
    Log.i("HellasP2P", "camera restart → ${tier.w}x${tier.h}@${tier.fps}")
}
