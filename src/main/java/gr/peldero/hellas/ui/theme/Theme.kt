/*
 * Defines the app's colors and type styles and the HellasTheme composable that installs them.
 * HellasTheme picks a Material 3 color scheme, either the wallpaper-based one on Android 12 and
 * later when asked or the static Dark or Light one here. It then picks the matching custom
 * HellasColors set, and when dynamic color is active it overwrites most of that set's tokens from
 * the dynamic scheme. It provides the result through a static composition local. Content reads
 * Material colors through MaterialTheme and the extra tokens, such as chat bubbles, dividers and
 * status colors, through hellasColors.
 */
package gr.peldero.hellas.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// ─────────────────────────────────────────────────────────────
// palette
// ─────────────────────────────────────────────────────────────
val SeeNavy   = Color(0xFF071426)
val SeeCyan   = Color(0xFF22D3EE)
val SeeBlue   = Color(0xFF3B7BFF)
val SeeViolet = Color(0xFF8B5CF6)
val SeeWhite  = Color(0xFFFFFFFF)
val SeeGray   = Color(0xFFA3B2C7)

/**
 * Ordered cyan, blue, violet; the same three colors serve as secondary, primary and tertiary in
 * the Dark scheme below.
 */
val SeeGradient = listOf(SeeCyan, SeeBlue, SeeViolet)

// ═════════════════════════════════════════════════════════════
// Light + Dark
// ═════════════════════════════════════════════════════════════

// ── Accent ──────────────────────────────────────────────────
val Accent     = Color(0xFF2563EB)
/**
 * An alias of SeeBlue, so the dark accent, the dark Material primary and the dark own-message
 * bubble all share one value.
 */
val AccentDark = SeeBlue
/**
 * In this file it is read only as the Light scheme's primaryContainer.
 */
val AccentSoft = Color(0xFFDFE9FF)

// ── Light palette ────────────────────────────────────────────
val LightBackground  = Color(0xFFF7F9FD)
val LightSurface     = Color(0xFFFFFFFF)
val LightSurfaceAlt  = Color(0xFFEEF2F9)
/**
 * Besides the incoming bubble, this is also the Light scheme's surfaceVariant, so changing it
 * affects both.
 */
val LightBubbleIn    = Color(0xFFEDF1F8)
val LightText        = Color(0xFF101623)
val LightTextSecondary = Color(0xFF5B6578)
val LightDivider     = Color(0xFFE3E8F1)

// ── Dark palette ─────────────────────────────────────────────
val DarkBackground   = SeeNavy
/**
 * Reused as both surface and surfaceContainer in the Dark scheme and as the surface token of
 * DarkColors.
 */
val DarkSurface      = Color(0xFF0C1C33)
val DarkSurfaceAlt   = Color(0xFF13284A)
val DarkBubbleIn     = Color(0xFF15294A)
val DarkText         = SeeWhite
val DarkTextSecondary = SeeGray
val DarkDivider      = Color(0xFF1B3155)

/**
 * Custom token set for the static light theme; bubbleMine equals accent, so the user's own bubbles
 * match the Material primary. It is also the default value of the composition local.
 */
private val LightColors = HellasColors(
    dark = false,
    accent = Accent,
    onAccent = Color.White,
    bubbleMine = Accent,
    onBubbleMine = Color.White,
    bubbleTheirs = LightBubbleIn,
    onBubbleTheirs = LightText,
    background = LightBackground,
    surface = LightSurface,
    surfaceAlt = LightSurfaceAlt,
    textPrimary = LightText,
    textSecondary = LightTextSecondary,
    divider = LightDivider,
    success = Color(0xFF34C759),
    danger = Color(0xFFFF3B30),
    warning = Color(0xFFB26A00),
)

/**
 * Mirrors LightColors field by field; success is identical in both sets, while danger and warning
 * use lighter values here.
 */
private val DarkColors = HellasColors(
    dark = true,
    accent = AccentDark,
    onAccent = Color.White,
    bubbleMine = AccentDark,
    onBubbleMine = Color.White,
    bubbleTheirs = DarkBubbleIn,
    onBubbleTheirs = DarkText,
    background = DarkBackground,
    surface = DarkSurface,
    surfaceAlt = DarkSurfaceAlt,
    textPrimary = DarkText,
    textSecondary = DarkTextSecondary,
    divider = DarkDivider,
    success = Color(0xFF34C759),
    danger = Color(0xFFFF453A),
    warning = Color(0xFFF2B269),
)

/**
 * Because the local is static, providing a different set recomposes the whole provided subtree
 * instead of tracking individual readers. Reading it outside HellasTheme returns LightColors
 * rather than throwing.
 */
private val LocalHellasColors = staticCompositionLocalOf { LightColors }

// ── Material 3 color schemes ────────────────────────────────
private val Dark = darkColorScheme(
    primary = AccentDark,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF1C3A80),
    onPrimaryContainer = Color(0xFFDDE1FB),

    secondary = SeeCyan,
    onSecondary = Color(0xFF10214F),
    secondaryContainer = Color(0xFF2C3355),
    onSecondaryContainer = Color(0xFFDDE1FB),
    tertiary = SeeViolet,

    background = DarkBackground,
    onBackground = DarkText,
    surface = DarkSurface,
    onSurface = DarkText,
    surfaceVariant = DarkBubbleIn,
    onSurfaceVariant = DarkTextSecondary,

    error = Color(0xFFFF8A93),
    onError = Color(0xFF3B0710),
    errorContainer = Color(0xFF5C1520),
    onErrorContainer = Color(0xFFFFDAD9),

    outline = Color(0xFF5E7396),
    outlineVariant = DarkDivider,
    scrim = Color.Black,
    surfaceBright = Color(0xFF223C64),
    surfaceDim = Color(0xFF050F1E),
    surfaceContainerLowest = Color(0xFF050F1E),
    surfaceContainerLow = Color(0xFF0A182D),
    surfaceContainer = DarkSurface,
    surfaceContainerHigh = DarkSurfaceAlt,
    surfaceContainerHighest = Color(0xFF1B3358),
)

/**
 * Light counterpart of Dark, built from the light palette; primary is Accent and tertiary is
 * SeeViolet, the same as in the dark scheme.
 */
private val Light = lightColorScheme(
    primary = Accent,
    onPrimary = Color.White,
    primaryContainer = AccentSoft,
    onPrimaryContainer = Color(0xFF00105C),

    secondary = Color(0xFF55608A),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE2E5F5),
    onSecondaryContainer = Color(0xFF141B36),
    tertiary = SeeViolet,

    background = LightBackground,
    onBackground = LightText,
    surface = LightSurface,
    onSurface = LightText,
    surfaceVariant = LightBubbleIn,
    onSurfaceVariant = LightTextSecondary,

    error = Color(0xFFB3261E),
    onError = Color.White,
    errorContainer = Color(0xFFF9DEDC),
    onErrorContainer = Color(0xFF410E0B),

    outline = Color(0xFF7E7C8A),
    outlineVariant = LightDivider,
    scrim = Color.Black,
    surfaceBright = Color.White,
    surfaceDim = Color(0xFFE3E8F1),
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFF1F4FA),
    surfaceContainer = LightSurface,
    surfaceContainerHigh = LightSurfaceAlt,
    surfaceContainerHighest = Color(0xFFE3E9F4),
)

// ── Type ────────────────────────────────────────────────────
private val HellasType = Typography(
    displaySmall = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 32.sp,
        letterSpacing = (-0.4).sp,
    ),
    headlineMedium = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 30.sp,
        letterSpacing = (-0.5).sp,
        lineHeight = 36.sp,
    ),
    headlineSmall = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 24.sp,
        letterSpacing = (-0.3).sp,
    ),
    titleLarge = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 22.sp,
        letterSpacing = (-0.2).sp,
    ),
    titleMedium = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
    ),
    titleSmall = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
    ),
    bodyLarge = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 22.sp,
    ),
    bodyMedium = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
    bodySmall = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    ),
    labelLarge = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
    ),
    labelMedium = TextStyle(
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
    ),
    labelSmall = TextStyle(
        fontWeight = FontWeight.Medium,
        fontSize = 11.sp,
        letterSpacing = 0.2.sp,
    ),
)

// ── Legacy palette ──────────────────────────────────────────
val Navy950  = Color(0xFF05060B)
val Navy900  = Color(0xFF0A0D16)
val Navy850  = Color(0xFF0E1220)
val Navy800  = Color(0xFF131829)
val Navy700  = Color(0xFF1B2338)
val Electric = Color(0xFF3D7EFF)
val ElectricSoft = Color(0xFF5C93FF)
val Cosmic   = Color(0xFF6D5BFF)
val Cyan400  = Color(0xFF00D2FF)
val Mint400  = Color(0xFF00E5A0)
val Pink500  = Color(0xFFFF4D8D)
val Amber400 = Color(0xFFFFB020)
val GreenAnswer = Color(0xFF22C55E)
val Ink100   = Color(0xFFF6F8FC)
val Ink400   = Color(0xFF9AA8BF)
val Ink500   = Color(0xFF7A8798)

// Convenience accessor
val hellasColors: HellasColors
    /**
     * ReadOnlyComposable lets this getter read the local without creating its own group; it
     * returns whatever the nearest enclosing HellasTheme provided.
     */
    @Composable
    @ReadOnlyComposable
    get() = LocalHellasColors.current

// ── Root theme entry point ──────────────────────────────────
@Composable
fun HellasTheme(
    dark: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // The context is needed only by the dynamic scheme builders.
    val context = LocalContext.current
    // Dynamic color requires both API 31 or higher and the flag. For example, on API 30 with
    // dynamicColor true and dark true, dynamic is false and the static Dark scheme is used without
    // any error.
    val dynamic = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && dynamicColor
    // The dynamic branches come first, so a requested and supported dynamic scheme always wins
    // over the static Dark and Light schemes.
    val colors = when {
        dynamic && dark -> dynamicDarkColorScheme(context)
        dynamic -> dynamicLightColorScheme(context)
        dark -> Dark
        else -> Light
    }
    // The custom token set is picked from the dark flag alone, even with dynamic color on, so
    // dark and the success, danger and warning colors always come from the static set.
    val hellasColors = if (dark) DarkColors else LightColors
    // With dynamic color the custom tokens follow the wallpaper-based scheme
    val finalHellas = if (dynamic) {
        // The copy keeps dark, success, danger and warning from the static set and replaces every
        // other token. Both background and surface take colors.surface, and bubbleTheirs and
        // surfaceAlt both take surfaceContainerHigh. For example, in dynamic dark mode the
        // outgoing bubble and the Material primary are the same wallpaper color.
        hellasColors.copy(
            accent = colors.primary,
            onAccent = colors.onPrimary,
            bubbleMine = colors.primary,
            onBubbleMine = colors.onPrimary,
            bubbleTheirs = colors.surfaceContainerHigh,
            onBubbleTheirs = colors.onSurface,
            background = colors.surface,
            surface = colors.surface,
            surfaceAlt = colors.surfaceContainerHigh,
            textPrimary = colors.onSurface,
            textSecondary = colors.onSurfaceVariant,
            divider = colors.outlineVariant,
        )
    } else hellasColors

    // The provider wraps MaterialTheme, so the content sees the custom tokens and the Material
    // scheme derived in the same pass. The two therefore always agree on light versus dark.
    CompositionLocalProvider(
        LocalHellasColors provides finalHellas,
    ) {
        // HellasType sets only some styles, such as display small, headlines, titles, body and
        // labels; any Typography style not listed keeps its Material 3 default.
        MaterialTheme(colorScheme = colors, typography = HellasType, content = content)
    }
}
