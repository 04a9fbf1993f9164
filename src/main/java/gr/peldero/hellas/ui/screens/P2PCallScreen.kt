/*
 * Runs a peer-to-peer voice or video call screen in Jetpack Compose. Once the permissions are
 * settled it starts a P2PCallEngine, collects the engine's state flow into stateRef, and draws
 * remote video, a draggable self view, extra call legs and the controls from that snapshot. Keyed
 * LaunchedEffect and DisposableEffect blocks do the side work: watchdog, call timer, ringback,
 * codec stalls, audio routing, proximity, screen-off camera pause and ordered teardown. The
 * top-level helpers take MutableState holders, not plain values, so their writes recompose the
 * screen. They cover audio routing, lifecycle and permission callbacks, quality summaries and
 * actions on the call legs.
 */
package gr.peldero.hellas.ui.screens

import android.Manifest
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.CallMerge
import androidx.compose.material.icons.rounded.Cameraswitch
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.SwapCalls
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.VideocamOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import gr.peldero.hellas.call.BtRoute
import gr.peldero.hellas.call.CallBus
import gr.peldero.hellas.call.CallLink
import gr.peldero.hellas.call.P2PCallEngine
import gr.peldero.hellas.call.P2PState
import gr.peldero.hellas.call.Ringback
import gr.peldero.hellas.data.CallLog
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.ui.UiPrefs
import gr.peldero.hellas.ui.components.Avatar
import gr.peldero.hellas.ui.components.CallRoundButton
import gr.peldero.hellas.ui.theme.hellasColors
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.SurfaceViewRenderer

/**
 * Call screen entry point. onEnd runs when nothing is left on the call. onVoicemail runs only when
 * an unanswered primary call has no other live legs and the voicemail preference is on. outgoing
 * controls the ringback and the outgoing status texts. video sets the initial camera state, the
 * initial audio route and which video views are composed.
 */
@Composable
fun P2PCallScreen(
    username: String,
    callLink: CallLink,
    video: Boolean = true,
    outgoing: Boolean = false,
    onEnd: () -> Unit,
    onVoicemail: (() -> Unit)? = null,
) {
    val colors = hellasColors
    val context = LocalContext.current
    // Main-looper handler. switchCamera's result is posted through it so that frontCam and the
    // mirroring change on the main thread.
    val handler = remember { Handler(Looper.getMainLooper()) }

    val micOn = remember { mutableStateOf(true) }
    // Starts equal to video. It goes false when the camera permission is denied or the camera
    // button turns it off, and startCall reads it when it builds the engine.
    val camOn = remember { mutableStateOf(video) }
    // True while the large view shows the local camera and the small one shows the remote;
    // applyMirror and engine.setSwapped follow it.
    val swapped = remember { mutableStateOf(false) }
    val showStats = remember { mutableStateOf(false) }
    val frontCam = remember { mutableStateOf(true) }
    val seconds = remember { mutableIntStateOf(0) }
    val notice = remember { mutableStateOf<String?>(null) }
    // Guards the one-time start. It is remembered without a key, so it survives recompositions and
    // changes of callLink.cid.
    val started = remember { mutableStateOf(false) }
    // Stays null until startCall creates the engine. Every button and effect goes through it, so
    // each has to cope with a missing engine.
    val engineRef = remember { mutableStateOf<P2PCallEngine?>(null) }
    // Latest P2PState snapshot from the engine, written by PeerStateCollector. Effects reread it
    // inside their bodies so they see the newest values, not the captured ones.
    val stateRef = remember { mutableStateOf(P2PState()) }
    // Stays false for the first 700 ms. The mic, camera, camera-switch and route buttons ignore
    // taps until it flips.
    val controlsReady = remember { mutableStateOf(false) }

    // Reading both holders here makes the screen recompose when the engine appears or a new state
    // snapshot arrives. The effects below are keyed on fields of this state value.
    val engine = engineRef.value
    val state = stateRef.value

    // Keyed on the flag, so the toast shows each time hevcFallback changes to true and does
    // nothing when it changes back to false.
    LaunchedEffect(state.hevcFallback) {
        if (stateRef.value.hevcFallback) {
            Toast.makeText(context, "Το H.265 δεν υποστηρίζεται και από τα δύο κινητά — βίντεο με H.264", Toast.LENGTH_LONG).show()
        }
    }

    // A stall flag from the engine disables that codec on this device through
    // UiPrefs.autoDisableCodec. true is passed for H.265 here and false for H.264 in the next
    // effect.
    LaunchedEffect(state.h265Stalled) {
        if (stateRef.value.h265Stalled) {
            Log.w("HellasP2P", "H.265 χωρίς καρέ → απενεργοποίηση H.265 σε αυτή τη συσκευή (επόμενη: H.264)")
            UiPrefs.autoDisableCodec(true)
        }
    }

    LaunchedEffect(state.h264Stalled) {
        if (stateRef.value.h264Stalled) {
            Log.w("HellasP2P", "H.264 χωρίς καρέ → απενεργοποίηση H.264 σε αυτή τη συσκευή")
            UiPrefs.autoDisableCodec(false)
        }
    }

    // One EGL context shared by both renderers, the engine and CallLegs. The teardown releases it
    // last.
    val eglBase = remember { EglBase.create() }
    val scope = rememberCoroutineScope()
    // Hellas.callNumber may return null, and then an empty number is used.
    val myNumber = remember(callLink.cid) { Hellas.callNumber(callLink.cid) ?: "" }
    // Keyed on callLink.cid, so a new cid builds a fresh CallLegs on the same EGL context and
    // coroutine scope.
    val legs = remember(callLink.cid) { CallLegs(context, eglBase, scope, video, callLink.cid, myNumber) }
    // Fixed at first composition. The watchdog's silent-video rule and its logged age are measured
    // from here.
    val callStartedAt = remember { mutableStateOf(System.currentTimeMillis()) }

    // Watchdog: closes the primary call when ICE died, it never connected in time,
    // or a video call stayed without remote video for too long.
    LaunchedEffect(Unit) {
        // Starts at the call start, so the 75 s limit counts from the start until the first
        // connection and afterwards from the last tick that saw the call connected. Example: a
        // call that never connects is checked at 5, 10, … s; at 80 s, 80 000 − 0 > 75 000, so it
        // closes on that tick.
        var lastConnected = callStartedAt.value
        while (true) {
            delay(5_000)
            // Once the primary call has ended the loop keeps running but skips every check,
            // because the other legs may still be live.
            if (legs.primaryEnded.value) continue
            val s = stateRef.value
            val now = System.currentTimeMillis()
            if (s.connected) lastConnected = now
            val failed = s.failed || s.byeReceived || s.iceState == "CLOSED"
            val tooLong = !s.connected && now - lastConnected > 75_000L
            // A video call counts as silent after 240 s from screen start if it is connected, has
            // no remote video, is not held and has no other live legs.
            val silent = video && s.connected && !s.remoteVideo &&
                now - callStartedAt.value > 240_000L && !s.held && legs.alive().isEmpty()
            if (failed || tooLong || silent) {
                Log.i(
                    "HellasCall",
                    "WATCHDOG: κλείσιμο (ice=${s.iceState} connected=${s.connected} failed=$failed " +
                        "tooLong=$tooLong silent=$silent age=${(now - callStartedAt.value) / 1000L}s)"
                )
                // Hangup errors are swallowed so primaryGone still runs. The loop exits only when
                // no legs remain; otherwise primaryEnded is now set and later ticks skip.
                runCatching { engineRef.value?.hangup() }
                primaryGone(legs, onEnd)
                if (legs.alive().isEmpty()) return@LaunchedEffect
            }
        }
    }

    // Remote view: never mirrored, and it crops to fill its area. Each setter sits in runCatching
    // so a failing call does not stop the screen from composing.
    val remoteRenderer = remember {
        SurfaceViewRenderer(context).apply {
            setMirror(false)
            runCatching { setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL) }
            runCatching { setEnableHardwareScaler(false) }
        }
    }
    // Self view: mirrored from the start to match the front camera that frontCam assumes;
    // applyMirror changes this later.
    val localRenderer = remember {
        SurfaceViewRenderer(context).apply {
            setMirror(true)
            runCatching { setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL) }
            runCatching { setEnableHardwareScaler(false) }
        }
    }
    // One-time init during first composition. Both renderers are set up on the shared EGL context
    // before the engine attaches to them in startCall, and init failures are ignored.
    remember {
        runCatching { remoteRenderer.init(eglBase.eglBaseContext, null) }
        runCatching { localRenderer.init(eglBase.eglBaseContext, null) }
        true
    }

    val audio = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // Bluetooth availability, checked once here and then kept current by AudioRouteCallback.
    val bluetoothOn = remember { mutableStateOf(btNow(audio)) }
    // Route codes: 0 earpiece, 1 speaker, 2 Bluetooth. It starts on Bluetooth when present,
    // otherwise on the speaker for video and the earpiece for voice. applyRoute in startCall
    // pushes it to the hardware.
    val routeIdx = remember { mutableStateOf(if (bluetoothOn.value) 2 else if (video) 1 else 0) }

    // Short delay before the controls respond; each control handler checks controlsReady.
    LaunchedEffect(Unit) { delay(700); controlsReady.value = true }

    // The route follows Bluetooth only when its presence flips: it switches to Bluetooth when one
    // appears, and falls back only if Bluetooth was the route in use.
    DisposableEffect(Unit) {
        val cb = AudioRouteCallback(video, audio, bluetoothOn, routeIdx)
        // The callback is registered on a main-looper handler. A failed registration is ignored,
        // and the call then runs without route tracking.
        runCatching { audio.registerAudioDeviceCallback(cb, Handler(Looper.getMainLooper())) }
        AudioCallbackDisposable(this, audio, cb)
    }

    // Keyed on the engine, so a new engine cancels the old collection and feeds stateRef from the
    // new one; a remote bye ends the primary call.
    LaunchedEffect(engine) {
        // Rereads the holder; on the first run no engine exists yet, so collection begins after
        // startCall sets it.
        val e = engineRef.value ?: return@LaunchedEffect
        e.state.collect(PeerStateCollector(legs, context, username, stateRef, onEnd))
    }

    // waiting drives the banner for an incoming call during this one, and confJoin delivers a
    // request to add a conference leg.
    val waiting = CallBus.waiting.collectAsState()
    val confJoin = CallBus.confJoin.collectAsState()

    // Runs once when the screen first composes.
    LaunchedEffect(Unit) { legs.publish() }

    // Keyed on both values, so a join request that arrives before the engine exists is held until
    // the engine is set. The request is cleared before it is handled so that a rerun with the same
    // key does not add the leg twice.
    LaunchedEffect(confJoin.value, engine) {
        val join = confJoin.value ?: return@LaunchedEffect
        val e = engineRef.value ?: return@LaunchedEffect
        CallBus.confJoin.value = null
        Hellas.callProgress(join.cid, "answering")
        // Added as an incoming leg (false), and merged is set so the new leg joins the mixed
        // conference.
        legs.add(e, join.cid, join.number, join.device, false, join.video)
        legs.merged.value = true
    }

    LaunchedEffect(Unit) {
        // Listens to Hellas events for the whole life of the screen; ConfEventCollector gets the
        // legs and the engine holder.
        Hellas.events.collect(ConfEventCollector(legs, engineRef))
    }

    // Each notice is toasted once and then cleared. Clearing changes the key to null, and that
    // rerun does nothing.
    LaunchedEffect(legs.notice.value) {
        legs.notice.value?.let { msg ->
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            legs.notice.value = null
        }
    }

    // Reacts when the primary call ends or the number of legs changes. first() cannot throw in the
    // second branch, because the empty case is taken by the first one.
    LaunchedEffect(legs.primaryEnded.value, legs.extra.size) {
        if (legs.primaryEnded.value && legs.alive().isEmpty()) {
            onEnd()
        } else if (legs.primaryEnded.value && !legs.merged.value) {
            // If the active leg is no longer live and the legs are not merged, the first live leg
            // becomes active.
            if (legs.alive().none { it.cid == legs.activeCid.value }) {
                legs.activate(null, legs.alive().first().cid)
            }
        }
    }

    // Derived layout flags. activeLeg is null while the primary call is the active one. Example:
    // primary plus one held leg with activeCid null gives activeLeg null and showPrimary true, so
    // only the primary video fills the screen.
    val hasLegs = legs.alive().isNotEmpty()
    val conference = legs.merged.value && hasLegs
    val activeLeg = legs.alive().firstOrNull { it.cid == legs.activeCid.value }
    val showPrimary = !legs.primaryEnded.value && (conference || activeLeg == null)

    // Timer keyed on connected. It counts while connected and is cancelled on disconnect. seconds
    // is never reset, so after a reconnect the count continues from where it stopped.
    LaunchedEffect(state.connected) {
        if (!stateRef.value.connected) return@LaunchedEffect
        while (true) {
            delay(1_000)
            seconds.intValue = seconds.intValue + 1
        }
    }

    // After no answer it waits 1.6 s so the "no answer" text is visible. Then it hands over to the
    // remaining legs, offers voicemail, or ends the screen, in that order of preference.
    LaunchedEffect(state.noAnswer) {
        if (!stateRef.value.noAnswer) return@LaunchedEffect
        Log.i("HellasP2P", "χωρίς απάντηση → τερματισμός")
        delay(1_600)
        if (legs.alive().isNotEmpty()) {
            primaryGone(legs, onEnd)
        } else if (onVoicemail != null && UiPrefs.offerVoicemail.value) {
            onVoicemail()
        } else {
            onEnd()
        }
    }

    val ringback = remember { Ringback() }
    // The ringback plays only on an outgoing call after the local description is set and before
    // the remote one arrives, with no terminal flag set and the ringback preference on. It stops
    // as soon as any of these changes.
    val ringbackWanted = outgoing && engine != null && state.localDescSet && !state.remoteDescSet &&
        !state.connected && !state.noAnswer && !state.failed && !state.byeReceived &&
        UiPrefs.ringbackOn.value
    LaunchedEffect(ringbackWanted) {
        if (ringbackWanted) ringback.start() else ringback.stop()
    }
    // Ties the Ringback to the screen's lifetime through RingbackDisposable.
    DisposableEffect(Unit) { RingbackDisposable(ringback) }

    // On failure it waits 2 s so the failure text shows, then hangs up and lets primaryGone decide
    // whether the screen ends.
    LaunchedEffect(state.failed) {
        if (!stateRef.value.failed) return@LaunchedEffect
        delay(2_000)
        runCatching { engineRef.value?.hangup() }
        primaryGone(legs, onEnd)
    }

    // The call starts whatever the camera answer is. A denial clears camOn before startCall, which
    // then builds the engine with video false and gives a voice-only call with a notice.
    val camPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            camOn.value = false
            notice.value = "Χωρίς άδεια κάμερας: φωνητική κλήση"
        }
        startCall(context, callLink, outgoing, video, eglBase, localRenderer, remoteRenderer, camOn, engineRef, routeIdx, audio)
    }
    val micPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
        if (video && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            camPerm.launch(Manifest.permission.CAMERA)
        } else {
            startCall(context, callLink, outgoing, video, eglBase, localRenderer, remoteRenderer, camOn, engineRef, routeIdx, audio)
        }
    }

    // started is remembered without a key, so startCall runs at most once for this composable even
    // if callLink.cid changes. With the microphone granted, a voice call starts at once. A video call
    // first asks for the camera if it is missing. Otherwise the microphone is requested first.
    LaunchedEffect(callLink.cid) {
        if (started.value) return@LaunchedEffect
        started.value = true
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            if (!video) {
                startCall(context, callLink, outgoing, video, eglBase, localRenderer, remoteRenderer, camOn, engineRef, routeIdx, audio)
                return@LaunchedEffect
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startCall(context, callLink, outgoing, video, eglBase, localRenderer, remoteRenderer, camOn, engineRef, routeIdx, audio)
            } else {
                camPerm.launch(Manifest.permission.CAMERA)
            }
            return@LaunchedEffect
        }
        micPerm.launch(Manifest.permission.RECORD_AUDIO)
    }

    val owner = LocalLifecycleOwner.current
    // Backgrounding pauses the camera only when the screen is off or locked, leaving camOn as it
    // was; a call that never connected is hung up on stop.
    DisposableEffect(owner) { screenEffect(owner, stateRef, camOn, engineRef, context, this) }

    val view = LocalView.current
    // The screen is kept on for the whole call. The effect is keyed on video, so its disposal
    // result, ProximityDisposable, gets the view and any proximity lock taken here.
    DisposableEffect(video) {
        view.keepScreenOn = true
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        var lock: PowerManager.WakeLock? = null
        // Voice calls turn the screen off when the phone is held to the ear.
        if (!video && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            lock = runCatching {
                // Not reference-counted, so one release frees the lock whatever the number of
                // acquires. The timeout of 14 400 000 ms is four hours, after which the lock
                // lapses by itself.
                pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "see2p:proximity").apply {
                    setReferenceCounted(false)
                    acquire(14_400_000L)
                }
            }.getOrNull()
        }
        ProximityDisposable(view, this, lock)
    }

    // The order matters: the legs end and the call is logged before the engine is disposed, the
    // renderers are released next, and the EGL context goes last because both renderers were
    // initialised on it. The audio route and mode are put back to normal on exit.
    DisposableEffect(Unit) {
        P2PCallDisposable(this, callLink, legs, engineRef, stateRef, seconds, remoteRenderer, localRenderer, eglBase, audio)
    }

    // ICE candidate-pair type. host, prflx and srflx show as direct, relay as relayed, and
    // anything else, including no pair yet, as still connecting.
    val pathLabel = when (state.pairType) {
        "host", "prflx", "srflx" -> "Άμεση σύνδεση"
        "relay" -> "Μέσω αναμεταδότη"
        else -> "Σύνδεση…"
    }
    // Label for the route that is currently stored, using the same codes as routeIdx.
    val routeLabel = when (routeIdx.value) {
        1 -> "Ηχείο"
        2 -> "Bluetooth"
        else -> "Ακουστικό"
    }
    // First match wins, so once connected the duration replaces every other status. Example: an
    // outgoing call with remoteStage "ringing" and answerWaitSec 12 shows "Κουδουνίζει · 12″";
    // with answerWaitSec 0 the suffix is dropped.
    val statusText = when {
        state.connected -> formatDuration(seconds.intValue)
        state.noAnswer -> "Δεν απάντησε"
        state.failed -> "Η κλήση δεν συνδέθηκε"
        outgoing && state.remoteDescSet -> "Απαντήθηκε · σύνδεση…"
        outgoing -> {
            val wait = if (state.answerWaitSec > 0) " · ${state.answerWaitSec}″" else ""
            when (state.remoteStage) {
                "answering" -> "Απαντά… σύνδεση"
                "ringing" -> "Κουδουνίζει$wait"
                "delivered" -> "Η συσκευή ειδοποιήθηκε$wait"
                else -> if (state.answerWaitSec > 0) "Αναμονή απάντησης$wait" else "Κλήση…"
            }
        }
        else -> "Σύνδεση…"
    }

    val density = LocalDensity.current
    val boxW = remember { mutableFloatStateOf(0f) }
    val boxH = remember { mutableFloatStateOf(0f) }
    // Self-view size, margin and bottom clearance in pixels for the current density; the placement
    // and clamping below use them.
    val pipW = with(density) { 104.dp.toPx() }
    val pipH = with(density) { 184.dp.toPx() }
    val marginPx = with(density) { 16.dp.toPx() }
    with(density) { 176.dp.toPx() }
    val bottomPx = with(density) { 310.dp.toPx() }
    // -1 marks a self view that has not been placed yet; the placement effect checks it to snap to
    // the corner once.
    val pipX = remember { Animatable(-1f) }
    val pipY = remember { Animatable(-1f) }
    val pipScope = rememberCoroutineScope()
    remember { mutableIntStateOf(0) }
    val pipDragging = remember { mutableStateOf(false) }
    animateFloatAsState(if (pipDragging.value) 1.06f else 1f, label = "pipScale")
    // Pinch scale of the self view, kept between 0.45 and 1.4 by the transform handler.
    val selfieScale = remember { mutableFloatStateOf(1f) }

    // Places the self view in the bottom-right corner once, then keeps it inside the screen.
    LaunchedEffect(boxW.floatValue, boxH.floatValue) {
        // Waits for a measured box that is taller than the self view plus the bottom clearance.
        // Example: a 1080×2400 px box at density 3 gives pipW 312, pipH 552, margin 48 and bottom
        // 930. The view goes to x = 1080 − 312 − 48 = 720 and y = 2400 − 552 − 930 = 918.
        if (!(boxW.floatValue > 0f) || !(boxH.floatValue > pipH + bottomPx)) return@LaunchedEffect
        if (pipX.value < 0f) {
            pipX.snapTo(boxW.floatValue - pipW - marginPx)
            pipY.snapTo(boxH.floatValue - pipH - bottomPx)
        } else {
            // Later size changes, such as a rotation, only clamp the current position so the
            // unscaled view stays inside the box.
            pipX.snapTo(pipX.value.coerceIn(0f, boxW.floatValue - pipW))
            pipY.snapTo(pipY.value.coerceIn(0f, boxH.floatValue - pipH))
        }
    }

    val uiVisible = remember { mutableStateOf(true) }
    val uiTick = remember { mutableIntStateOf(0) }
    // Controls fade out only on a connected video call that shows remote video while the stats
    // panel is closed.
    val autoHide = video && state.connected && state.remoteVideo && !showStats.value

    LaunchedEffect(
        uiVisible.value, uiTick.intValue, autoHide, micOn.value,
        camOn.value, frontCam.value, swapped.value, routeIdx.value
    ) {
        // Any change to a key restarts this effect and so cancels the pending delay. A screen tap
        // (uiTick) or any toggled control therefore gives a fresh 5 s before the controls hide.
        if (uiVisible.value && autoHide) {
            delay(5_000)
            uiVisible.value = false
        }
    }
    LaunchedEffect(autoHide) {
        // Whenever auto-hide no longer applies, the controls are forced back into view.
        if (!autoHide) uiVisible.value = true
    }
    // 350 ms fade. It only changes alpha, so the faded controls stay composed; the overlay further
    // down catches taps while they are hidden.
    val uiAlpha = animateFloatAsState(if (uiVisible.value) 1f else 0f, tween(350), label = "callUi")

    Box(
        Modifier
            .fillMaxSize()
            .background(colors.callBottom)
            .onSizeChanged {
                // The measured size feeds the self-view placement and the drag bounds.
                boxW.floatValue = it.width.toFloat()
                boxH.floatValue = it.height.toFloat()
            }
    ) {
        Column(Modifier.fillMaxSize()) {
            // The remote view always stays in composition. When the primary call is not shown it
            // shrinks to 1 dp instead of leaving, so the same SurfaceView stays attached.
            AndroidView(
                factory = {
                    remoteRenderer.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    remoteRenderer
                },
                modifier = if (showPrimary) Modifier.fillMaxWidth().weight(1f) else Modifier.size(1.dp)
            )
            // In a conference every live leg gets an equal share of the column; otherwise only the
            // active leg is shown.
            legs.alive().filter { conference || it.cid == activeLeg?.cid }.forEach { leg ->
                key(leg.cid) {
                    Box(Modifier.fillMaxWidth().weight(1f)) {
                        // The factory detaches the leg's renderer from any earlier parent first,
                        // because an Android View can have only one parent.
                        AndroidView(
                            factory = {
                                val r = leg.renderer
                                (r.parent as? ViewGroup)?.removeView(r)
                                r.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                                r
                            },
                            modifier = Modifier.fillMaxSize()
                        )
                        if (conference) {
                            Text(
                                Hellas.name(leg.number),
                                modifier = Modifier
                                    .align(Alignment.BottomStart)
                                    .padding(10.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color.Black.copy(alpha = 0.45f))
                                    .padding(horizontal = 8.dp, vertical = 3.dp),
                                color = Color.White,
                                fontSize = 13.sp
                            )
                        }
                    }
                }
            }
        }

        // Darkening gradient behind the controls; it fades together with them.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = uiAlpha.value }
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent, Color.Black.copy(alpha = 0.72f))
                    )
                )
        )
        // Full-screen tap layer under the controls. It toggles visibility and bumps uiTick to
        // restart the hide countdown.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    detectTapGestures {
                        uiVisible.value = !uiVisible.value
                        uiTick.intValue = uiTick.intValue + 1
                    }
                }
        )

        Column(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = uiAlpha.value }
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(8.dp))
            // The avatar takes the place of the video whenever the remote side sends no video.
            if (!state.remoteVideo) {
                Spacer(Modifier.height(16.dp))
                // Up to two initials from the space-separated words. Example: " alpha  beta gamma
                // " gives "AB", and a blank name gives "?".
                val initials = username.trim().split(" ")
                    .filter { it.isNotBlank() }
                    .take(2)
                    .joinToString("") { it.first().uppercase() }
                    .ifBlank { "?" }
                Avatar(initials, size = 124.dp, id = username)
                Spacer(Modifier.height(14.dp))
            }
            // A conference shows legCount() plus one as its head count. Otherwise it shows the
            // active leg's name, or the name passed in when the primary call is active.
            Text(
                if (conference) "Συνδιάσκεψη · ${legs.legCount() + 1} άτομα"
                else if (activeLeg != null) Hellas.name(activeLeg.number) else username,
                color = colors.callText,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(Modifier.height(4.dp))
            // The active leg's own status and timer replace the primary status while that leg is
            // in front outside a conference.
            Text(
                if (activeLeg != null && !conference) legStatus(activeLeg.state.value, activeLeg.seconds, activeLeg.outgoing)
                else statusText,
                color = if (state.connected) colors.callSub else colors.callText.copy(alpha = 0.85f),
                fontSize = 15.sp
            )

            if (hasLegs) {
                Row(
                    Modifier
                        .padding(top = 10.dp)
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The primary chip is shown only while the primary call is still live. It
                    // reads as held when another leg is in front, and tapping it brings it back
                    // unless the call is merged.
                    if (!legs.primaryEnded.value) {
                        LegChip(
                            username,
                            if (!conference && activeLeg != null) "Σε αναμονή" else "Ενεργή",
                            conference || activeLeg == null,
                            { onPrimaryChange(conference, legs, engineRef) }
                        )
                    }
                    for (leg in legs.alive()) {
                        val active = conference || leg.cid == activeLeg?.cid
                        LegChip(
                            Hellas.name(leg.number),
                            if (!leg.state.value.connected) legStatus(leg.state.value, 0, leg.outgoing)
                            else if (active) "Ενεργή" else "Σε αναμονή",
                            active,
                            { onLegSelected(conference, legs, leg, engineRef) }
                        )
                    }
                }
            }

            // Banner for a call that arrives during this one; it is shown while CallBus.waiting
            // holds an incoming call.
            waiting.value?.let { incoming ->
                Column(
                    Modifier
                        .padding(top = 12.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color.Black.copy(alpha = 0.62f))
                        .padding(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        "${Hellas.name(incoming.number)} σε καλεί${if (incoming.video) " (βιντεοκλήση)" else ""}",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Answering needs the engine and puts the current call on hold.
                        Button(
                            onClick = { answerWaiting(legs, engineRef, incoming) },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2EBD59)),
                            content = ComposableSingletonsP2PCallScreen.answerHoldCurrentLabel,
                        )
                        // Rejecting clears the banner and declines without touching the current
                        // call.
                        OutlinedButton(onClick = { rejectWaiting(incoming) }, content = ComposableSingletonsP2PCallScreen.rejectLabel)
                    }
                }
            }

            // Recomputed on every composition from the latest snapshot.
            val quality = state.callQuality(video)
            Row(
                Modifier
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color.Black.copy(alpha = 0.38f))
                    .clickable { showStats.value = !showStats.value }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(quality.color)
                )
                Spacer(Modifier.width(6.dp))
                Icon(Icons.Rounded.Lock, null, Modifier.size(12.dp), tint = colors.callSub)
                Spacer(Modifier.width(5.dp))
                // Before the call connects the chip shows the path label, and afterwards the
                // quality summary.
                Text(
                    if (state.connected) quality.short else pathLabel,
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            // The details are shown only while connected, even if the panel was left open.
            if (showStats.value && state.connected) {
                Column(
                    Modifier
                        .padding(top = 6.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.Black.copy(alpha = 0.55f))
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    for ((label, value) in quality.details) {
                        Row {
                            Text(label, Modifier.width(120.dp), color = colors.callSub, fontSize = 12.sp)
                            Text(value, color = Color.White, fontSize = 12.sp)
                        }
                    }
                }
            }
            if (state.noAnswer) {
                Spacer(Modifier.height(8.dp))
                Text("Δεν απάντησε", color = colors.callSub, fontSize = 13.sp)
            }
            if (state.failed) {
                Spacer(Modifier.height(8.dp))
                Text("Η κλήση δεν συνδέθηκε", color = colors.callSub, fontSize = 13.sp)
            }
            notice.value?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = colors.callSub, fontSize = 11.sp)
            }

            Spacer(Modifier.weight(1f))

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CallRoundButton(
                    if (micOn.value) Icons.Rounded.Mic else Icons.Rounded.MicOff,
                    if (micOn.value) "Μικρόφωνο" else "Σε σίγαση",
                    {
                        // The engine is told first and the icon follows; until controlsReady is
                        // set a tap has no effect.
                        if (controlsReady.value) {
                            val on = !micOn.value
                            engineRef.value?.setMicEnabled(on)
                            micOn.value = on
                        }
                    },
                    !micOn.value
                )
                if (video) {
                    CallRoundButton(
                        if (camOn.value) Icons.Rounded.Videocam else Icons.Rounded.VideocamOff,
                        if (camOn.value) "Κάμερα" else "Χωρίς κάμερα",
                        {
                            if (controlsReady.value) {
                                val wasOn = camOn.value
                                val on = !wasOn
                                // Turning the camera off while the views are swapped restores the normal layout first.
                                if (wasOn && swapped.value) {
                                    swapped.value = false
                                    engineRef.value?.setSwapped(false)
                                    applyMirror(remoteRenderer, localRenderer, swapped, frontCam)
                                }
                                engineRef.value?.setCamEnabled(on)
                                camOn.value = on
                            }
                        },
                        !camOn.value
                    )
                }
                // Camera switching is offered only while the local camera is on.
                if (video && camOn.value) {
                    CallRoundButton(
                        Icons.Rounded.Cameraswitch,
                        "Εναλλαγή",
                        {
                            if (controlsReady.value) {
                                // The result is posted to the main-thread handler, so state and
                                // mirroring change there whatever thread runs the callback. A
                                // failed switch (null) keeps the old flag.
                                engineRef.value?.switchCamera { front ->
                                    handler.post {
                                        if (front != null) frontCam.value = front
                                        applyMirror(remoteRenderer, localRenderer, swapped, frontCam)
                                    }
                                }
                            }
                        }
                    )
                }
                // Swap and merge are offered only when other legs exist and they are not already
                // merged.
                if (hasLegs && !conference) {
                    CallRoundButton(
                        Icons.Rounded.SwapCalls,
                        "Εναλλαγή",
                        {
                            // Cycles through the primary call (null) and every other live leg.
                            val order = buildList {
                                if (!legs.primaryEnded.value) add(null)
                                for (leg in legs.alive()) add(leg.cid)
                            }
                            val index = order.indexOf(legs.activeCid.value)
                            legs.activate(engineRef.value, order[(index + 1) % order.size])
                        }
                    )
                    CallRoundButton(
                        Icons.Rounded.CallMerge,
                        "Συγχώνευση",
                        { legs.merge(if (legs.primaryEnded.value) null else engineRef.value) }
                    )
                }
                CallRoundButton(
                    Icons.Rounded.VolumeUp,
                    routeLabel,
                    {
                        if (controlsReady.value) {
                            // Cycles earpiece → speaker → Bluetooth → earpiece, skipping Bluetooth
                            // when none is present. Example: from speaker without Bluetooth the
                            // next route is 0.
                            val next = when {
                                routeIdx.value == 0 -> 1
                                routeIdx.value == 1 && bluetoothOn.value -> 2
                                else -> 0
                            }
                            applyRoute(audio, routeIdx, next)
                        }
                    },
                    routeIdx.value != 0
                )
            }
            Spacer(Modifier.height(16.dp))
            CallRoundButton(
                Icons.Rounded.CallEnd,
                if (conference) "Αποχώρηση" else if (hasLegs) "Τερματισμός ενεργής" else "Τερματισμός",
                {
                    // Leaving a conference hangs up the primary call and ends every leg. Outside a
                    // conference with a leg in front, only that leg ends with a bye. Otherwise the
                    // primary call ends and primaryGone hands over to any remaining legs.
                    if (conference) {
                        runCatching { engineRef.value?.hangup() }
                        legs.endAll()
                        onEnd()
                    } else if (hasLegs && activeLeg != null) {
                        legs.end(activeLeg, sendBye = true)
                    } else {
                        runCatching { engineRef.value?.hangup() }
                        primaryGone(legs, onEnd)
                    }
                },
                danger = true,
                size = 68.dp
            )
            Spacer(Modifier.height(10.dp))
            Text(
                if (video) "Κρυπτογραφημένη βιντεοκλήση" else "Κρυπτογραφημένη φωνητική κλήση",
                color = colors.callSub.copy(alpha = 0.85f),
                fontSize = 10.sp
            )
            Spacer(Modifier.height(6.dp))
        }

        // While the controls are hidden this layer sits on top of them, so the first tap only
        // brings them back and cannot press a button that cannot be seen.
        if (!uiVisible.value) {
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        detectTapGestures {
                            uiVisible.value = true
                            uiTick.intValue = uiTick.intValue + 1
                        }
                    }
            )
        }

        // The self view exists only on a video call with the camera on. It sits at the animated
        // offset, and its size follows the pinch scale.
        if (camOn.value && video) {
            AndroidView(
                factory = {
                    localRenderer.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    localRenderer
                },
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset { IntOffset(pipX.value.toInt(), pipY.value.toInt()) }
                    .size(Dp(104f * selfieScale.floatValue), Dp(184f * selfieScale.floatValue))
                    .shadow(
                        18.dp,
                        RoundedCornerShape(22.dp),
                        ambientColor = Color.Black.copy(alpha = 0.5f),
                        spotColor = Color.Black.copy(alpha = 0.5f)
                    )
                    .clip(RoundedCornerShape(22.dp))
                    .pointerInput(state.remoteVideo) {
                        detectTapGestures {
                            if (stateRef.value.remoteVideo) {
                                swapped.value = !swapped.value
                                engineRef.value?.setSwapped(swapped.value)
                                applyMirror(remoteRenderer, localRenderer, swapped, frontCam)
                            }
                        }
                    }
                    .pointerInput(boxW.floatValue, boxH.floatValue) {
                        detectTransformGestures { _, pan, zoom, _ ->
                            if (zoom != 1f) {
                                selfieScale.floatValue = (selfieScale.floatValue * zoom).coerceIn(0.45f, 1.4f)
                            }
                            val w = pipW * selfieScale.floatValue
                            val h = pipH * selfieScale.floatValue
                            pipScope.launch { snapPip(pipX, pan, w, pipY, h, boxW, boxH) }
                        }
                    }
            )
        }
    }
}

/** Διάρκεια από δευτερόλεπτα: Ω:ΛΛ:ΔΔ από μία ώρα και πάνω, αλλιώς ΛΛ:ΔΔ. */
private fun formatDuration(sec: Int): String {
    // Example: 3725 s gives "1:02:05" and 65 s gives "01:05".
    return if (sec >= 3600)
        "%d:%02d:%02d".format(sec / 3600, (sec % 3600) / 60, sec % 60)
    else "%02d:%02d".format(sec / 60, sec % 60)
}

/** Σύνοψη, χρώμα και γραμμές λεπτομερειών της ποιότητας από τα στατιστικά της κλήσης. */
private fun P2PState.callQuality(video: Boolean): Quality {
    val path = when (pairType) {
        "host" -> "P2P τοπικό"
        "srflx", "prflx" -> "P2P"
        "relay" -> "Relay"
        else -> "…"
    }
    // The shorter side is used as the video height, so a portrait 720×1280 stream counts as 720p.
    // Non-positive sizes give 0.
    val heightPx = minOf(rxW, rxH).takeIf { it > 0 } ?: 0
    val tier = when {
        heightPx >= 1080 -> "Full HD ${heightPx}p"
        heightPx >= 720 -> "HD ${heightPx}p"
        heightPx >= 480 -> "SD ${heightPx}p"
        heightPx > 0 -> "${heightPx}p"
        else -> ""
    }
    // A height of 0 (no frames) does not count against health on video; only 1–239 px does. A NaN
    // loss counts as within range, since NaN > 5.0 is false. Any failed check turns the dot red.
    val healthy = !(lossPct > 5.0) && rttMs <= 400 && (!video || heightPx !in 1..239) && iceState != "DISCONNECTED"
    // Example: loss 3 %, RTT 150 ms, 720 px is healthy, but loss over 2 % marks it mid, so the dot
    // is yellow.
    val mid = lossPct > 2.0 || rttMs > 200 || (video && heightPx in 240..479)
    val color = when {
        !healthy -> Color(0xFFFF453A)
        mid -> Color(0xFFFFD60A)
        else -> Color(0xFF32D74B)
    }
    // Example: srflx pair, video at 720 px, 30 fps, RTT 85 ms gives "P2P · HD 720p · 30fps · 85
    // ms". A negative RTT is left out.
    val summary = buildList {
        add(path)
        if (video && tier.isNotEmpty()) add(tier) else if (!video) add("HD Voice")
        if (video && rxFps > 0) add("${rxFps}fps")
        if (rttMs >= 0) add("${rttMs} ms")
    }.joinToString(" · ")

    val rows = buildList {
        add("Διαδρομή" to when (pairType) {
            "host" -> "Άμεση (ίδιο δίκτυο)"
            "srflx", "prflx" -> "Άμεση P2P"
            "relay" -> "Μέσω TURN (κρυπτογραφημένη)"
            else -> "—"
        })
        if (video) {
            add("Λήψη βίντεο" to if (rxW > 0) "${rxW}×${rxH} · ${rxFps} fps" else "—")
            add("Αποστολή βίντεο" to if (txW > 0) "${txW}×${txH}" else "—")
        }
        // The send tier row appears only on video with a positive tier. A known limit reason is
        // added in brackets, and any other value adds nothing.
        if (video && sendTier > 0) add("Βαθμίδα αποστολής" to "${sendTier}p" + when (limit) {
            "bandwidth" -> " (δίκτυο)"; "cpu" -> " (επεξεργαστής)"; "battery" -> " (εξοικονόμηση)"
            "thermal" -> " (θερμοκρασία)"; "light" -> " (χαμηλός φωτισμός)"; else -> ""
        })
        // Reconnection count is appended only when ICE restarts happened, and the whole row only
        // when a network name is known.
        if (network.isNotEmpty()) add("Δίκτυο" to (network + if (iceRestarts > 0) " · επανασυνδέσεις $iceRestarts" else ""))
        add("Καθυστέρηση" to if (rttMs >= 0) "$rttMs ms" else "—")
        add("Jitter" to "$jitterMs ms")
        add("Απώλειες" to "%.1f%%".format(lossPct))
        add("Ρυθμός" to "↓ $rxKbps · ↑ $txKbps kbps")
        if (availKbps > 0) add("Διαθέσιμο εύρος" to "$availKbps kbps")
        if (codec.isNotEmpty()) add("Codec" to "$codec · Opus")
        add("Κρυπτογράφηση" to "DTLS-SRTP · άκρο σε άκρο")
    }
    return Quality(summary, color, rows)
}

@Composable
private fun LegChip(name: String, sub: String, active: Boolean, onClick: () -> Unit) {
    // Η ενεργή γραμμή ξεχωρίζει με πράσινο φόντο, οι υπόλοιπες μένουν ημιδιάφανες μαύρες.
    val bg = if (active) Color(0xFF2EBD59).copy(alpha = 0.85f) else Color.Black.copy(alpha = 0.45f)
    // Tapping the chip runs onClick, which the screen maps to activating that leg or the primary
    // call.
    Column(
        Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        Text(name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(sub, color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp, maxLines = 1)
    }
}

/** Κατάσταση γραμμής: διάρκεια όταν είναι συνδεδεμένη, αλλιώς μήνυμα σύνδεσης ή αποτυχίας. */
private fun legStatus(st: P2PState, seconds: Int, outgoing: Boolean): String = when {
    // Order matters: a connected leg shows its time even if the failed flag is also set.
    st.connected -> formatDuration(seconds)
    st.failed -> "Η κλήση δεν συνδέθηκε"
    outgoing && !st.remoteDescSet -> "Κλήση…"
    else -> "Σύνδεση…"
}

// The screen's call-handling helpers: flag and state accessors, audio route and Bluetooth
// handling, camera pause on stop, and the lifecycle and permission callbacks.
private fun showMessage(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Writing the engine recomposes the screen and restarts every effect keyed on engine, which starts
 * state collection.
 */
internal fun setEngine(state: MutableState<P2PCallEngine?>, engine: P2PCallEngine) {
    state.value = engine
}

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
    // Example: swapped with the front camera mirrors the big view and leaves the small one plain;
    // with the back camera neither is mirrored. Renderer errors are ignored.
    val localShown = if (swapped.value) bigView else smallView
    val remoteShown = if (swapped.value) smallView else bigView
    try {
        localShown.setMirror(localFront.value)
        remoteShown.setMirror(false)
    } catch (_: Throwable) {}
}

/**
 * On API 31 and above, Bluetooth counts as present when BtRoute.pick returns a device type from
 * the available communication devices. Older versions look for a Bluetooth SCO output. Any
 * exception reports false.
 */
internal fun btNow(audio: AudioManager): Boolean = try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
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
        // Communication mode is set before any device choice so the chosen route applies to call
        // audio.
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // route 1 = speaker, 2 = Bluetooth, anything else = earpiece
            val wanted = when (route) {
                1 -> AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                2 -> BtRoute.pick(audio.availableCommunicationDevices.map { it.type })
                    ?: AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                else -> AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            }
            // If no available device has the wanted type, setCommunicationDevice is not called and
            // ok is false. Example: route 2 without a headset falls back to the SCO type, finds no
            // device and logs ok=false.
            val dev = audio.availableCommunicationDevices.firstOrNull { it.type == wanted }
            val ok = dev?.let { audio.setCommunicationDevice(it) } ?: false
            Log.i("HellasP2P", "audio route=$route → ${BtRoute.label(wanted)} ok=$ok")
        } else {
            @Suppress("DEPRECATION") run {
                // Before API 31 the speaker flag follows route 1, and route 2 also starts
                // Bluetooth SCO.
                audio.isSpeakerphoneOn = route == 1
                if (route == 2) { audio.startBluetoothSco(); audio.isBluetoothScoOn = true }
            }
        }
        // The route is stored whether or not the device switch succeeded; only an exception skips
        // it.
        setRoute(s, route)
    } catch (e: Throwable) { Log.w("HellasP2P", "audio route: ${e.message}") }
}

private fun startCall(
    context: Context, link: CallLink, outgoing: Boolean, video: Boolean,
    egl: EglBase, localView: SurfaceViewRenderer, remoteView: SurfaceViewRenderer,
    videoEnabled: MutableState<Boolean>, engine: MutableState<P2PCallEngine?>,
    route: MutableState<Int>, audio: AudioManager,
) {
    // The engine gets the application context, so it does not hold this screen's context. Video is
    // requested only if camOn is still true after the permission step. The ring timeout is turned
    // from seconds to milliseconds (e.g. 45 → 45 000). The codec and priority flags are read from
    // UiPrefs at this moment.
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
        UiPrefs.videoPriority.value,
    )
    setEngine(engine, e)
    // Renderers are attached before start so the first frames have somewhere to go.
    e.attachRenderers(localView, remoteView)
    e.start()
    // Reapplies the current routeIdx, which also sets communication mode now that the call is
    // running.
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
    // Without the microphone no engine is created; the reason is written to the message holder.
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
    // Mutable flags shared by the screen-off receiver and the lifecycle observer. stopped is true
    // between ON_STOP and ON_START, and paused marks a camera this code turned off.
    val stopped = Ref.BooleanRef(); val paused = Ref.BooleanRef()
    val screenRx = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            // A screen-off broadcast pauses the camera only while the activity is stopped and the
            // call is live, so turning the screen off in the foreground does nothing here.
            if (stopped.element && currentState(st).connected && !currentState(st).failed)
                pauseCamera(paused, de, videoEnabled, engine, "οθόνη σβηστή")
        }
    }
    // Registration failure is ignored; the lifecycle observer still pauses the camera when the
    // screen is already off at ON_STOP.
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
    // Disposal removes the observer and unregisters the receiver, ignoring an unregister that
    // fails.
    return de.onDispose {
        owner.lifecycle.removeObserver(obs)
        try { context.unregisterReceiver(screenRx) } catch (_: Throwable) {}
    }
}

private fun isScreenOff(context: Context): Boolean {
    val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    val km = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    // Counts as off when the device is not interactive or the keyguard is locked. A missing system
    // service counts as not off.
    return (pm != null && !pm.isInteractive) || (km != null && km.isKeyguardLocked)
}

internal fun pauseCamera(
    paused: Ref.BooleanRef, de: DisposableEffectScope,
    videoEnabled: MutableState<Boolean>, engine: MutableState<P2PCallEngine?>, reason: String
) {
    // Does nothing when the camera is already off or already paused. camOn is left as it is, so
    // ON_START can turn the camera back on.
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
            // stopped is set first so a screen-off broadcast after this point can pause the
            // camera.
            stopped.element = true
            val live = currentState(st).connected && !currentState(st).failed
            // A call that never connected, or has failed, is hung up on stop and CallBus.inCall is
            // cleared. A live call pauses the camera only if the screen is off or locked, and
            // otherwise keeps sending video.
            if (!live) {
                Log.i("HellasP2P", "ON_STOP → τερματισμός κλήσης (δεν είχε συνδεθεί)")
                try { currentEngine(engine)?.hangup() } catch (_: Throwable) {}
                try { CallBus.inCall.value = false } catch (_: Throwable) {}
            } else if (isScreenOff(context)) pauseCamera(paused, de, videoEnabled, engine, "οθόνη σβηστή/κλειδωμένη")
            else Log.i("HellasP2P", "ON_STOP → άλλη εφαρμογή: η κάμερα ΣΥΝΕΧΙΖΕΙ")
        }
        Lifecycle.Event.ON_START -> {
            stopped.element = false
            // Only a camera paused by this code is resumed, and only if camOn is still true.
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

/**
 * With no other legs the screen ends. A repeated call after the primary call has ended returns
 * early. Otherwise the primary call is marked ended, the first live leg is activated unless the
 * legs are merged, and the legs are published again.
 */
internal fun primaryGone(legs: CallLegs, onEnd: () -> Unit) {
    if (legs.alive().isEmpty()) {
        onEnd()
        return
    }
    if (legs.primaryEnded.value) return
    legs.primaryEnded.value = true
    // merged: the other legs stay mixed, otherwise switch to the first one still alive
    if (!legs.merged.value) legs.activate(null, legs.alive().first().cid)
    legs.publish()
}

private fun onPrimaryChange(merged: Boolean, legs: CallLegs, engine: MutableState<P2PCallEngine?>) {
    // Does nothing while merged, because in a conference every leg is already active.
    if (!merged) legs.activate(currentEngine(engine), null)
}

private fun onLegSelected(merged: Boolean, legs: CallLegs, leg: CallLegs.Leg, engine: MutableState<P2PCallEngine?>) {
    if (!merged) legs.activate(currentEngine(engine), leg.cid)
}

private fun answerWaiting(legs: CallLegs, engine: MutableState<P2PCallEngine?>, w: CallBus.Incoming) {
    // Nothing happens until an engine exists. If legs.add returns null the banner is already
    // cleared but no leg is activated.
    val e = currentEngine(engine) ?: return
    CallBus.waiting.value = null
    Hellas.callProgress(w.cid, "answering")
    legs.add(e, w.cid, w.number, w.device, false, w.video) ?: return
    legs.activate(e, w.cid)
}

private fun rejectWaiting(w: CallBus.Incoming) {
    // The banner is cleared first, then the declined call is logged and the decline is sent to the
    // calling device.
    CallBus.waiting.value = null
    CallLog.declined(w.cid, w.number, w.video)
    Hellas.declineCall(w.cid, w.device)
}
