/*
 * Reports the end of a camera switch to the engine and the caller. Success records the change
 * time, mirrors a SurfaceViewRenderer preview for the front camera and passes isFront to onDone.
 * An error restarts capture and passes null.
 */
package gr.peldero.hellas.call

import android.util.Log

import kotlinx.coroutines.Job

import livekit.org.webrtc.CameraVideoCapturer
import livekit.org.webrtc.SurfaceViewRenderer

/**
 * Handler εναλλαγής κάμερας. Σε κάθε περίπτωση ακυρώνει τον φύλακα και
 * επαναφέρει το `switching`.
 */
class SwitchCameraHandler(
    private val guard: Job,
    private val engine: P2PCallEngine,
    private val onDone: (Boolean?) -> Unit
) : CameraVideoCapturer.CameraSwitchHandler {
    override fun onCameraSwitchDone(isFront: Boolean) {
        guard.cancel()
        engine.switching = false
        engine.lastChangeAt = System.currentTimeMillis()
        // Mirroring is skipped when the local sink is not a SurfaceViewRenderer, and any exception
        // it throws is swallowed.
        runCatching { (engine.localSink as? SurfaceViewRenderer)?.setMirror(isFront) }
        Log.i("HellasP2P", "camera switched front=$isFront")
        onDone(isFront)
    }

    override fun onCameraSwitchError(error: String) {
        guard.cancel()
        engine.switching = false
        // Αποκατάσταση αμέσως με επανεκκίνηση λήψης.
        Log.w("HellasP2P", "camera switch failed: $error → επανεκκίνηση κάμερας")
        engine.restartCapture()
        onDone(null)
    }
}
