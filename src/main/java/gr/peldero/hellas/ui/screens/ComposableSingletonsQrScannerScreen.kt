/*
 * Supplies one shared back-arrow icon lambda for the QR scanner screen. It is built once, so
 * recompositions reuse it.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val backIconContent: @Composable () -> Unit = {
    Icon(Icons.Rounded.ArrowBack, contentDescription = "Πίσω", tint = Color.White)
}
