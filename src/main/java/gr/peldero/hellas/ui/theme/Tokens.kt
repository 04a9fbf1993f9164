/*
 * Holds the theme's design values as plain compile-time constants: opaque ARGB colour longs, dp
 * spacing and radii, sp text sizes and numeric font weights. Callers turn each number into a
 * Compose unit where they use it.
 */
package gr.peldero.hellas.ui.theme

object Tokens {

    // ── Core navy & neutral palette ──────────────────────────────────────────
    // Colors are stored as 0xAARRGGBB longs; wrap with Color(...) at the use site.
    const val NAVY_950: Long = 0xFF05060B
    /**
     * Navy shades darken as the number rises, and the INK greys lighten as it falls; NAVY_900
     * reads as alpha 0xFF, red 10, green 13, blue 22.
     */
    const val NAVY_900: Long = 0xFF0A0D16
    const val NAVY_850: Long = 0xFF0E1220
    const val NAVY_800: Long = 0xFF131829
    const val NAVY_700: Long = 0xFF1B2338
    const val NAVY_600: Long = 0xFF26304A
    const val INK_100:  Long = 0xFFF6F8FC
    const val INK_200:  Long = 0xFFDDE4F0
    const val INK_400:  Long = 0xFF9AA8BF
    const val INK_500:  Long = 0xFF7A8798

    // ── Brand accents ────────────────────────────────────────────────────────
    const val BLUE_500:  Long = 0xFF3D7EFF
    const val BLUE_400:  Long = 0xFF5C93FF
    const val BLUE_300:  Long = 0xFF8FB4FF
    const val PINK_500:  Long = 0xFFFF4D8D
    const val GREEN_500: Long = 0xFF22C55E
    const val AMBER_400: Long = 0xFFFFB020
    const val RED_500:   Long = 0xFFEF4444
    const val MINT_400:  Long = 0xFF00E5A0
    const val VIOLET_500:Long = 0xFF6D5BFF
    const val VIOLET_400:Long = 0xFF8B7CFF
    const val CYAN_400:  Long = 0xFF00D2FF

    // ── Spacing scale (dp) ───────────────────────────────────────────────────
    const val S_1  = 4
    /**
     * Each S_n is n times 4 dp, so S_8 is 32 and S_12 is 48; no step exists for 7, 9 or 11.
     */
    const val S_2  = 8
    const val S_3  = 12
    const val S_4  = 16
    const val S_5  = 20
    const val S_6  = 24
    const val S_8  = 32
    const val S_10 = 40
    const val S_12 = 48

    // ── Radii (dp) ───────────────────────────────────────────────────────────
    const val R_XS   = 8
    const val R_SM   = 12
    const val R_MD   = 18
    const val R_LG   = 26
    const val R_XL   = 34
    /**
     * R_PILL sits far above R_XL's 34.
     */
    const val R_PILL = 999

    // ── Type scale (sp) ──────────────────────────────────────────────────────
    const val T_DISPLAY = 34
    /**
     * Sizes fall from 34 sp for display to 11 sp for captions.
     */
    const val T_TITLE   = 26
    const val T_H1      = 22
    const val T_H2      = 18
    const val T_BODY    = 15
    const val T_LABEL   = 13
    const val T_CAPTION = 11

    // ── Font weights (numeric) ───────────────────────────────────────────────
    const val T_WEIGHT_REGULAR = 400
    /**
     * These follow the 100 to 900 weight scale, so FontWeight(T_WEIGHT_MEDIUM) gives weight 500.
     */
    const val T_WEIGHT_MEDIUM  = 500
    const val T_WEIGHT_SEMI    = 600
    const val T_WEIGHT_BOLD    = 700
}
