/*
 * Runs press-and-hold voice recording on a Compose pointer input. Each gesture checks the
 * microphone permission, starts the recorder and follows the first pointer's horizontal drag until
 * it lifts or vanishes. It then finishes the recording and discards it, shows a too-short hint, or
 * sends the file on an IO coroutine. The recording and cancelArmed states are shared with the UI
 * and are reset on release.
 */
package gr.peldero.hellas.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Press-and-hold voice recording. Sliding left further than [cancelPx] arms the
 * cancel; releasing then discards the recording.
 */
internal class HoldGestureHandler(
    private val blocked: Boolean,
    private val ctx: Context,
    private val micPerm: ManagedActivityResultLauncher<String, Boolean>,
    private val holder: HoldRecorder,
    private val cancelPx: Float,
    private val scopeRec: CoroutineScope,
    private val recording: MutableState<Boolean>,
    private val cancelArmed: MutableState<Boolean>,
    private val number: String,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // When blocked, no gesture is ever awaited, so presses do nothing at all.
        if (blocked) return
        awaitEachGesture {
            val down = awaitFirstDown()
            val granted = ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                // Without permission the press only asks for it, and the user must press again
                // once it is granted.
                micPerm.launch(Manifest.permission.RECORD_AUDIO)
                return@awaitEachGesture
            }
            if (!holder.start()) {
                Toast.makeText(
                    ctx,
                    "Το μικρόφωνο δεν είναι διαθέσιμο",
                    Toast.LENGTH_SHORT
                ).show()
                return@awaitEachGesture
            }
            recording.value = true
            cancelArmed.value = false
            var change = awaitPointerEvent()
            // Track the initial pointer until it is lifted or disappears.
            while (true) {
                // If the tracked pointer is missing from an event, the loop ends and the recording
                // is finalized as a release.
                val current = change.changes.firstOrNull { it.id == down.id } ?: break
                val dx = current.position.x - down.position.x
                // This is re-evaluated on every event, so sliding back disarms the cancel: with
                // cancelPx 100, dx -120 arms it and a later dx -80 clears it.
                cancelArmed.value = dx < -cancelPx
                if (!current.pressed) break
                change = awaitPointerEvent()
            }
            // This is read before the reset below, which would otherwise lose the cancel decision.
            val cancelled = cancelArmed.value
            recording.value = false
            cancelArmed.value = false
            val tooShort = System.currentTimeMillis() - holder.startedAt < 1000L
            val file = holder.finish(!cancelled)
            when {
                cancelled -> Unit
                // A null file after a hold of at least 1000 ms falls through to else and shows
                // nothing.
                file == null && tooShort -> Toast.makeText(
                    ctx,
                    "Κρατήστε πατημένο για ηχογράφηση",
                    Toast.LENGTH_SHORT
                ).show()

                file != null -> scopeRec.launch(Dispatchers.IO) {
                    sendRecording(number, file)
                }

                else -> Unit
            }
        }
    }
}
