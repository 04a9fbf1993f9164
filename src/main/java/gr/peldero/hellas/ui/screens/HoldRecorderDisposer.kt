/*
 * When the owning DisposableEffect leaves composition, calls finish(false) on the held
 * HoldRecorder.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class HoldRecorderDisposer(private val holder: HoldRecorder) : DisposableEffectResult {
    override fun dispose() {
        holder.finish(false)
    }
}
