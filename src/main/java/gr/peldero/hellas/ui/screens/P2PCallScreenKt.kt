package gr.peldero.hellas.ui.screens

import android.Manifest
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import gr.peldero.hellas.call.BtRoute
import gr.peldero.hellas.call.CallBus
import gr.peldero.hellas.call.CallLink
import gr.peldero.hellas.call.P2PCallEngine
import gr.peldero.hellas.call.P2PState
import gr.peldero.hellas.data.CallLog
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.ui.UiPrefs
import kotlin.jvm.internal.Ref
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.SurfaceViewRenderer

// This file holds one part of the screen's call-handling helpers: flag and state
// accessors, audio route and Bluetooth handling, camera pause on stop, and the
// lifecycle and permission callbacks. Members declared in other parts that this part uses:
// private fun showMessage(state: MutableState<String>, s: String)
// internal fun setEngine(state: MutableState<P2PCallEngine?>, engine: P2PCallEngine)
private fun isSwapped(state: MutableState<Boolean>): Boolean = state.value

private fun setSwapped(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isVideoEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setVideoEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLocalFront(state: MutableState<Boolean>): Boolean = state.value

private fun setLocalFront(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isCameraOn(state: MutableState<Boolean>): Boolean = state.value

private fun setCameraOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isMirrored(state: MutableState<Boolean>): Boolean = state.value

private fun setMirrored(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun elapsedSeconds(state: MutableIntState): Int = state.intValue

private fun currentMessage(state: MutableState<String>): String = state.value

private fun isPaused(state: MutableState<Boolean>): Boolean = state.value

private fun setPaused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun currentEngine(state: MutableState<P2PCallEngine?>): P2PCallEngine? = state.value

internal fun currentState(state: MutableState<P2PState>): P2PState = state.value

private fun isPermissionAsked(state: MutableState<Boolean>): Boolean = state.value

private fun setPermissionAsked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun elapsedMillis(state: MutableState<Long>): Long = state.value

private fun setElapsedMillis(state: MutableState<Long>, value: Long) {
    state.value = value
}

// Mirrors whichever view currently shows the local camera.
private fun applyMirror(
    bigView: SurfaceViewRenderer, smallView: SurfaceViewRenderer,
    swapped: MutableState<Boolean>, localFront: MutableState<Boolean>,
) {
    // The local camera sits in the big view only when swapped. Only that view follows the
    // front-camera flag, and the remote view is never mirrored.
    val localShown = if (swapped.value) bigView else smallView
    val remoteShown = if (swapped.value) smallView else bigView
    try {
        localShown.setMirror(localFront.value)
        remoteShown.setMirror(false)
    } catch (_: Throwable) {}
}

/**
 * On API 31+ this is true when BtRoute.pick finds a Bluetooth type among the communication
 * devices. Older versions look for an SCO output. Any failure counts as no Bluetooth.
 */
internal fun btNow(audio: AudioManager): Boolean = try {
    if (Build.VERSION.SDK_INT >= 31)
      BtRoute.pick(audio.availableCommunicationDevices.map { it.type }) != null
    else @Suppress("DEPRECATION")
      audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
} catch (_: Throwable) { false }

internal fun isSpeakerOn(state: MutableState<Boolean>): Boolean = state.value

internal fun setSpeakerOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun routeOf(state: MutableState<Int>): Int = state.value

private fun setRoute(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun applyRoute(audio: AudioManager, s: MutableState<Int>, route: Int) {
    try {
        // The mode is set before the device is chosen, and it is set on every call, even when the
        // route does not change.
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= 31) {
            // route 1 = speaker, 2 = Bluetooth, anything else = earpiece
            val wanted = when (route) {
                1 -> AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                2 -> BtRoute.pick(audio.availableCommunicationDevices.map { it.type })
                    ?: AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                else -> AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            }
            // If no available device has the wanted type, nothing is switched and ok is logged as
            // false. This is also the case when route 2 falls back to SCO with no SCO device
            // present.
            val dev = audio.availableCommunicationDevices.firstOrNull { it.type == wanted }
            val ok = dev?.let { audio.setCommunicationDevice(it) } ?: false
            Log.i("HellasP2P", "audio route=$route → ${BtRoute.label(wanted)} ok=$ok")
        } else {
            @Suppress("DEPRECATION") run {
                audio.isSpeakerphoneOn = route == 1
                if (route == 2) { audio.startBluetoothSco(); audio.isBluetoothScoOn = true }
            }
        }
        // The route is saved whenever no exception was thrown, even if the device switch returned
        // false.
        setRoute(s, route)
    } catch (e: Throwable) { Log.w("HellasP2P", "audio route: ${e.message}") }
}

private fun startCall(
    context: Context, link: CallLink, outgoing: Boolean, video: Boolean,
    egl: EglBase, localView: SurfaceViewRenderer, remoteView: SurfaceViewRenderer,
    videoEnabled: MutableState<Boolean>, engine: MutableState<P2PCallEngine?>,
    route: MutableState<Int>, audio: AudioManager,
) {
    // The video flag is true only when the call is a video call and video is still enabled. The
    // ring timeout is given in seconds and converted to milliseconds, so 30 becomes 30000.
    val e = P2PCallEngine(
        context.applicationContext,
        link,
        outgoing,
        video && videoEnabled.value,
        egl.eglBaseContext,
        UiPrefs.ringTimeoutSec.value * 1_000L,
        UiPrefs.h264Video.value,
        UiPrefs.h265Video.value,
        UiPrefs.h265Only.value,
        UiPrefs.videoPriority.value.toInt(),
    )
    // The engine is stored and given both renderers before start().
    setEngine(engine, e)
    e.attachRenderers(localView, remoteView)
    e.start()
    applyRoute(audio, route, routeOf(route)) // commit the chosen route + apply MODE_IN_COMMUNICATION now
    Log.i("HellasP2P", "screen start outgoing=$outgoing video=$video")
}

private fun onMicPermission(
    video: Boolean, permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    message: MutableState<String>, context: Context, link: CallLink, outgoing: Boolean,
    egl: EglBase, localView: SurfaceViewRenderer, remoteView: SurfaceViewRenderer,
    videoEnabled: MutableState<Boolean>, engine: MutableState<P2PCallEngine?>,
    route: MutableState<Int>, audio: AudioManager, granted: Boolean,
) {
    // A denied microphone stops the call here. No engine is created.
    if (!granted) {
        showMessage(message, "Χωρίς μικρόφωνο δεν μπορεί να γίνει κλήση")
        return
    }
    // A video call asks for the camera first.
    if (!video) startCall(context, link, outgoing, video, egl, localView, remoteView, videoEnabled, engine, route, audio)
    else permLauncher.launch(Manifest.permission.CAMERA)
}

// Pauses the camera when the screen goes off or is locked during a live call and
// resumes it on return; a call that never connected is hung up on stop.
private fun screenEffect(
    owner: LifecycleOwner, st: MutableState<P2PState>, videoEnabled: MutableState<Boolean>,
    engine: MutableState<P2PCallEngine?>, context: Context, de: DisposableEffectScope,
): DisposableEffectResult {
    val stopped = Ref.BooleanRef(); val paused = Ref.BooleanRef()
    val screenRx = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            // This only acts after ON_STOP and only for a connected call that has not failed. A
            // screen-off before the stop, or during ringing, does nothing.
            if (stopped.element && currentState(st).connected && !currentState(st).failed)
                pauseCamera(paused, de, videoEnabled, engine, "οθόνη σβηστή")
        }
    }
    // A failed registration is ignored. The lifecycle observer still handles pauses on stop.
    try {
    context.registerReceiver(
        screenRx,
        IntentFilter(Intent.ACTION_SCREEN_OFF)
    )
    } catch (_: Throwable) {}
    val obs = LifecycleEventObserver { source, event ->
        onLifecycleEvent(stopped, de, paused, st, context, engine, videoEnabled, source, event)
    }
    owner.lifecycle.addObserver(obs)
    // Both the observer and the receiver are removed, so no callback reaches a disposed screen.
    return de.onDispose {
        owner.lifecycle.removeObserver(obs)
        try { context.unregisterReceiver(screenRx) } catch (_: Throwable) {}
    }
}

private fun isScreenOff(context: Context): Boolean {
    val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    val km = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    // The screen counts as off when the device is not interactive or the keyguard is locked. A
    // missing service counts as not off.
    return (pm != null && !pm.isInteractive) || (km != null && km.isKeyguardLocked)
}

internal fun pauseCamera(
    paused: Ref.BooleanRef, de: DisposableEffectScope,
    videoEnabled: MutableState<Boolean>, engine: MutableState<P2PCallEngine?>, reason: String
) {
    // The paused flag makes repeated calls do nothing. It is set even when there is no engine or
    // the engine throws, so ON_START will still try to resume.
    if (!videoEnabled.value || paused.element) return
    Log.i("HellasP2P", "κάμερα σε παύση ($reason)")
    try { currentEngine(engine)?.setCamEnabled(false) } catch (_: Throwable) {}
    paused.element = true
}

private fun onLifecycleEvent(
    stopped: Ref.BooleanRef, de: DisposableEffectScope,
    paused: Ref.BooleanRef, st: MutableState<P2PState>, context: Context,
    engine: MutableState<P2PCallEngine?>, videoEnabled: MutableState<Boolean>,
    owner: LifecycleOwner, event: Lifecycle.Event,
) {
    when (event) {
        Lifecycle.Event.ON_STOP -> {
            stopped.element = true
            // A call that never connected, or has failed, is ended on stop and the in-call flag is
            // cleared. A live call keeps running, and only its camera may pause.
            val live = currentState(st).connected && !currentState(st).failed
            if (!live) {
                Log.i("HellasP2P", "ON_STOP → τερματισμός κλήσης (δεν είχε συνδεθεί)")
                try { currentEngine(engine)?.hangup() } catch (_: Throwable) {}
                try { CallBus.inCall.value = false } catch (_: Throwable) {}
            } else if (isScreenOff(context)) pauseCamera(paused, de, videoEnabled, engine, "οθόνη σβηστή/κλειδωμένη")
            else Log.i("HellasP2P", "ON_STOP → άλλη εφαρμογή: η κάμερα ΣΥΝΕΧΙΖΕΙ")
        }
        Lifecycle.Event.ON_START -> {
            // Only a pause made here is undone. If video was turned off meanwhile, the camera
            // stays off, but the flag is still cleared.
            stopped.element = false
            if (paused.element) {
                paused.element = false
                if (videoEnabled.value) try { currentEngine(engine)?.setCamEnabled(true) } catch (_: Throwable) {}
            }
        }
        else -> {}
    }
}

internal fun offsetX(state: MutableFloatState): Float = state.floatValue

internal fun offsetY(state: MutableFloatState): Float = state.floatValue

private fun selectedIndex(state: MutableIntState): Int = state.intValue

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun scaleOf(state: MutableFloatState): Float = state.floatValue

private fun isDialogShown(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectedLeg(state: MutableIntState): Int = state.intValue

internal fun primaryGone(legs: CallLegs, onEnd: () -> Unit) {
    // When no legs are left alive, the whole call ends.
    if (legs.alive().isEmpty()) {
        onEnd()
        return
    }
    // The primaryEnded flag stops a second report from switching legs again.
    if (legs.primaryEnded.value) return
    legs.primaryEnded.value = true
    // merged: the other legs stay mixed, otherwise switch to the first one still alive
    if (!legs.merged.value) legs.activate(null, legs.alive().first().cid)
    legs.publish()
}

private fun onPrimaryChange(merged: Boolean, legs: CallLegs, engine: MutableState<P2PCallEngine?>) {
    // While legs are merged, choosing a leg changes nothing.
    if (!merged) legs.activate(currentEngine(engine), null)
}

private fun onLegSelected(merged: Boolean, legs: CallLegs, leg: CallLegs.Leg, engine: MutableState<P2PCallEngine?>) {
    if (!merged) legs.activate(currentEngine(engine), leg.cid)
}

private fun answerWaiting(legs: CallLegs, engine: MutableState<P2PCallEngine?>, w: CallBus.Incoming) {
    // Without an engine the waiting call is left in place, so it can still be answered or
    // rejected.
    val e = currentEngine(engine) ?: return
    // The waiting slot is cleared before the leg is added. If add returns null, the waiting call
    // is dropped and no leg is activated.
    CallBus.waiting.value = null
    Hellas.callProgress(w.cid, "answering")
    legs.add(e, w.cid, w.number, w.device, false, w.video) ?: return
    legs.activate(e, w.cid)
}

private fun rejectWaiting(w: CallBus.Incoming) {
    // The waiting slot is cleared first, then the call is logged as declined and declined on the
    // device it came from.
    CallBus.waiting.value = null
    CallLog.declined(w.cid, w.number, w.video)
    Hellas.declineCall(w.cid, w.device)
}
