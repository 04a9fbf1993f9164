/*
 * Unregisters an audio device callback when a Compose disposable effect is disposed, using
 * runCatching so any exception from unregistering is swallowed.
 */
package gr.peldero.hellas.ui.screens

import android.media.AudioManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class AudioCallbackDisposable(private val scope: DisposableEffectScope, private val audio: AudioManager, private val cb: AudioRouteCallback) : DisposableEffectResult { override fun dispose() { runCatching { audio.unregisterAudioDeviceCallback(cb) } } }
