/*
 * Cleans up voicemail recording and playback when a Compose disposable effect ends by stopping the
 * recorder and then releasing any player in the shared state.
 */
package gr.peldero.hellas.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

internal class RecorderDisposable(
    private val recorder: VoicemailRecorder,
    private val scope: DisposableEffectScope,
    private val playerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        recorder.stop()
        // A null player is skipped, and an exception from release is swallowed.
        runCatching { playerState.value?.release() }
    }
}
