/*
 * Records a voice message after an unanswered or unavailable call and sends it. A VmPhase state
 * machine drives both the text and the buttons: ASK, then RECORDING, REVIEW, SENDING and SENT.
 * Recorder or send failures lead to ERROR, from which the user can retry. A phase-keyed effect
 * counts recording seconds, stops at Hpp.VOICEMAIL_MAX_S, and closes the screen shortly after
 * SENT. Recorded bytes, the duration state and an optional review MediaPlayer live in remembered
 * state. RecorderDisposable receives them when the screen leaves composition.
 */
package gr.peldero.hellas.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import gr.peldero.hellas.p2p.Hpp
import gr.peldero.hellas.ui.components.Avatar
import gr.peldero.hellas.ui.theme.hellasColors
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Φωνητικό μήνυμα όταν ο άλλος δεν απάντησε ή δεν είναι διαθέσιμος· η εγγραφή ξεκινά μόνο με το κουμπί. */
@Composable
fun VoicemailScreen(number: String, username: String, reason: VmReason, onBack: () -> Unit) {
    val c = hellasColors
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var phase by remember { mutableStateOf(VmPhase.ASK) }
    // One recorder per screen instance. The DisposableEffect hands the recorder, the effect scope
    // and the player state to RecorderDisposable when disposed.
    val recorder = remember { VoicemailRecorder(ctx) }
    var bytes by remember { mutableStateOf<ByteArray?>(null) }
    // Passed as a state object, not as a number, to sendVoicemailFile.
    val durSec = remember { mutableIntStateOf(0) }
    val playerState: MutableState<MediaPlayer?> = remember { mutableStateOf(null) }
    DisposableEffect(recorder) { RecorderDisposable(recorder, this, playerState) }

    fun record() {
        // Releases any review playback and resets the counter before a new take. A false from
        // recorder.start goes straight to ERROR.
        runCatching { playerState.value?.release() }; playerState.value = null
        durSec.intValue = 0
        phase = if (recorder.start()) VmPhase.RECORDING else VmPhase.ERROR
    }
    fun stop() {
        // A null result from the recorder means nothing usable was captured, so the phase becomes
        // ERROR.
        bytes = recorder.stop()
        phase = if (bytes != null) VmPhase.REVIEW else VmPhase.ERROR
    }
    fun send() {
        // Without recorded bytes, send does nothing.
        val b = bytes ?: return
        phase = VmPhase.SENDING
        // A non-null result from sendVoicemailFile counts as sent. Null counts as a failure.
        scope.launch { phase = if (sendVoicemailFile(number, b, durSec) != null) VmPhase.SENT else VmPhase.ERROR }
    }
    // A grant starts recording at once. A refusal leaves the screen in ASK.
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) record() }

    // Μετρητής εγγραφής· στα 120″ (όριο του πρωτοκόλλου) σταματά μόνη της.
    LaunchedEffect(phase) {
        // The effect restarts on every phase change. While RECORDING it ticks once per second, and
        // after 120 ticks with a 120 s limit it calls stop itself.
        while (phase == VmPhase.RECORDING) {
            delay(1_000)
            // Re-checks after the delay so that a tap on stop during the wait adds no extra
            // second.
            if (phase != VmPhase.RECORDING) break
            durSec.intValue++
            if (durSec.intValue >= Hpp.VOICEMAIL_MAX_S) stop()
        }
        // After SENT the confirmation stays visible for 1.5 s before the screen closes.
        if (phase == VmPhase.SENT) { delay(1_500); onBack() }
    }

    Column(
        Modifier.fillMaxSize().background(c.background).padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Avatar(username.take(2), size = 96.dp, id = number)
        Spacer(Modifier.height(16.dp))
        Text(username, color = c.textPrimary, fontSize = 22.sp)
        Spacer(Modifier.height(8.dp))
        val info = when (phase) {
            // Integer division gives whole minutes, for example 120 / 60 = 2.
            VmPhase.ASK -> (if (reason == VmReason.NO_ANSWER) "Δεν απάντησε." else "Δεν είναι διαθέσιμος/η αυτή τη στιγμή.") +
                "\nΑφήστε ένα φωνητικό μήνυμα έως ${Hpp.VOICEMAIL_MAX_S / 60} λεπτά."
            VmPhase.RECORDING -> "🔴 Ηχογράφηση ${mmss(durSec.intValue)} / ${mmss(Hpp.VOICEMAIL_MAX_S)}"
            VmPhase.REVIEW -> "Φωνητικό μήνυμα ${mmss(durSec.intValue)}"
            VmPhase.SENDING -> "Αποστολή…"
            VmPhase.SENT -> "Το φωνητικό μήνυμα στάλθηκε ✓"
            VmPhase.ERROR -> "Το φωνητικό μήνυμα δεν στάλθηκε"
        }
        Text(info, color = c.textSecondary, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        val primary = ButtonDefaults.buttonColors(containerColor = c.accent, contentColor = c.onAccent)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            when (phase) {
                VmPhase.ASK -> {
                    OutlinedButton(onClick = onBack) { Text("Κλείσιμο", color = c.textPrimary) }
                    Button(onClick = {
                        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) record()
                        else mic.launch(Manifest.permission.RECORD_AUDIO)
                    }, colors = primary) { Text("Ηχογράφηση") }
                }
                VmPhase.RECORDING -> Button(onClick = { stop() }, colors = ButtonDefaults.buttonColors(containerColor = c.danger)) { Text("Τέλος") }
                VmPhase.REVIEW -> {
                    OutlinedButton(onClick = {
                        runCatching { playerState.value?.release() }
                        val f = File(ctx.cacheDir, "vm-review.m4a").apply { writeBytes(bytes!!) }
                        var made: MediaPlayer? = null
                        playerState.value = runCatching { MediaPlayer().apply { made = this; setDataSource(f.path); prepare(); start() } }
                            .onFailure { made?.release() }.getOrNull()
                    }) { Text("Ακρόαση", color = c.textPrimary) }
                    // Starts a new take. The new bytes replace the old ones only when stop
                    // succeeds.
                    OutlinedButton(onClick = { record() }) { Text("Ξανά", color = c.textPrimary) }
                    Button(onClick = { send() }, colors = primary) { Text("Αποστολή") }
                }
                VmPhase.SENDING -> CircularProgressIndicator(color = c.accent)
                VmPhase.SENT -> Unit
                VmPhase.ERROR -> {
                    OutlinedButton(onClick = onBack) { Text("Κλείσιμο", color = c.textPrimary) }
                    // Retries the send when a recording exists. Otherwise it records again.
                    Button(onClick = { if (bytes != null) send() else record() }, colors = primary) { VoicemailRetryContent() }
                }
            }
        }
    }
}
