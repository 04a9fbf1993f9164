package gr.peldero.hellas.ui.theme

import androidx.compose.ui.graphics.Color

/** Full semantic palette. */
data class HellasColors(
    val dark: Boolean,
    val accent: Color,
    val onAccent: Color,
    val bubbleMine: Color,
    val onBubbleMine: Color,
    val bubbleTheirs: Color,
    val onBubbleTheirs: Color,
    val background: Color,
    val surface: Color,
    val surfaceAlt: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val divider: Color,
    val success: Color,
    val danger: Color,
    val warning: Color,
    // Call / incall colours, with defaults
    val callTop: Color = Color(0xFF10264A),
    val callBottom: Color = Color(0xFF040B17),
    val callText: Color = Color(0xFFF4F6F8),
    val callSub: Color = Color(0xFFB9C4CC),
    val answer: Color = Color(0xFF34C759),
    val hangup: Color = Color(0xFFFF3B30),
)
