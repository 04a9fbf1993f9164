/*
 * Stops the ringback whenever the owning Compose effect is disposed.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import gr.peldero.hellas.call.Ringback

class RingbackDisposable(private val ringback: Ringback) : DisposableEffectResult { override fun dispose() = ringback.stop() }
