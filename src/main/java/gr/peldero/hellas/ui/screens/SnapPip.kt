/*
 * Applies a drag to the PiP by snapping each axis separately, with no animation.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset

/** Moves the PiP by the drag pan, kept inside the box. */
internal suspend fun snapPip(
    pipX: Animatable<Float, AnimationVector1D>,
    pan: Offset,
    effW: Float,
    pipY: Animatable<Float, AnimationVector1D>,
    effH: Float,
    boxW: MutableFloatState,
    boxH: MutableFloatState,
) {
    // The upper bound is floored at 0, so a PiP wider than the box pins to 0 and coerceIn never
    // gets an empty range; e.g. boxW 300, effW 100, x 180, pan 50 → 200.
    pipX.snapTo((pipX.value + pan.x).coerceIn(0f, (boxW.value - effW).coerceAtLeast(0f)))
    pipY.snapTo((pipY.value + pan.y).coerceIn(0f, (boxH.value - effH).coerceAtLeast(0f)))
}
