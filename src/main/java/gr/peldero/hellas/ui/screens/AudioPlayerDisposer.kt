/*
 * Compose disposal hook that releases any held MediaPlayer and swallows release errors. It then
 * clears the shared state so later readers see no player.
 */
package gr.peldero.hellas.ui.screens

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

// AudioPlayer — releases the player when the effect is disposed.
class AudioPlayerDisposer(val scope: DisposableEffectScope, val playerState: MutableState<MediaPlayer?>) : DisposableEffectResult {
    override fun dispose() {
        runCatching { playerState.value?.release() }
        playerState.value = null
    }
}
