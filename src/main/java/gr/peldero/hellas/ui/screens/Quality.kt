package gr.peldero.hellas.ui.screens

import androidx.compose.ui.graphics.Color

/** Short label, display colour and detail rows. */
class Quality(
    val short: String,
    val color: Color,
    val details: List<Pair<String, String>>,
)
