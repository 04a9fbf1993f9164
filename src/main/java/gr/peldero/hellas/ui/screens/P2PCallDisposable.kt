/*
 * Tears down a peer-to-peer call when its Compose disposable effect leaves composition. dispose
 * hangs up all legs and any waiting caller, then reports diagnostics and the call log, ends the
 * call, and finally releases the engine, renderers, EGL context and audio routing. The diagnostics
 * read the engine, so they must run before the engine is disposed and nulled.
 */
package gr.peldero.hellas.ui.screens

import android.media.AudioManager
import android.os.Build

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import gr.peldero.hellas.call.CallBus
import gr.peldero.hellas.call.CallLink
import gr.peldero.hellas.call.P2PCallEngine
import gr.peldero.hellas.call.P2PState
import gr.peldero.hellas.data.CallLog
import gr.peldero.hellas.p2p.Hellas

import livekit.org.webrtc.EglBase
import livekit.org.webrtc.SurfaceViewRenderer

class P2PCallDisposable(
    private val scope: DisposableEffectScope,
    private val link: CallLink,
    private val legs: CallLegs,
    private val engine: MutableState<P2PCallEngine?>,
    private val state: MutableState<P2PState>,
    private val seconds: MutableIntState,
    private val remoteRenderer: SurfaceViewRenderer,
    private val localRenderer: SurfaceViewRenderer,
    private val eglBase: EglBase,
    private val audio: AudioManager,
) : DisposableEffectResult {
    override fun dispose() {
        // Hang up every active leg and dismiss any still-ringing
        // waiting device, leaving the line idle.
        runCatching { legs.endAll() }
        CallBus.waiting.value?.let {
            runCatching { Hellas.declineCall(it.cid, it.device) }
            // Cleared even if the decline call throws, since runCatching swallows the failure.
            CallBus.waiting.value = null
        }
        CallBus.legs.value = 0
        engine.value?.let {
            val pathName =
                when {
                    // A call that never connected reports "unknown" whatever its pair type.
                    !state.value.connected && it.connectedAt == 0L -> "unknown"
                    state.value.pairType == "relay" -> "relay"
                    // Any non-blank pair type other than "relay", such as "host", counts as
                    // direct.
                    state.value.pairType.isNotBlank() -> "direct"
                    else -> "unknown"
                }
            Hellas.diagCall(
                pathName,
                seconds.intValue,
                if (it.connectedAt > 0) (it.connectedAt - it.startedAt).toInt() else null,
                link.cid,
                // The stats snapshot may throw during teardown; guarded so
                // the rest of the teardown below still runs.
                runCatching { it.qualitySummary() }.getOrNull(),
            )
        }
        // Talk time is logged only if the engine ever connected; otherwise it is 0, even if the
        // seconds counter ran.
        CallLog.finish(link.cid, if ((engine.value?.connectedAt ?: 0L) > 0) seconds.intValue else 0)
        Hellas.endCall(link.cid)
        runCatching { engine.value?.dispose() }
        engine.value = null
        runCatching { remoteRenderer.release() }
        runCatching { localRenderer.release() }
        runCatching { eglBase.release() }
        // clearCommunicationDevice exists only from API 31 (S), so older devices just reset the
        // audio mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) runCatching { audio.clearCommunicationDevice() }
        runCatching { audio.mode = AudioManager.MODE_NORMAL }
    }
}
