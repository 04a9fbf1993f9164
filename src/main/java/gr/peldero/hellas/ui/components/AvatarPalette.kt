package gr.peldero.hellas.ui.components

/**
 * Deterministic default avatar color. Same seed always yields the same
 * color, so a contact's avatar color is stable without storing one.
 */
object AvatarPalette {
    private val colors = longArrayOf(
        0xFFC73E3E, // red
        0xFFD06A1E, // orange
        0xFF9A7B2C, // ochre
        0xFF3E8A4A, // green
        0xFF2A8F80, // teal
        0xFF2C7FB8, // blue
        0xFF2C6BED, // bright blue
        0xFF5B5BD6, // indigo
        0xFF8A4DBF, // purple
        0xFFB8468E, // magenta
        0xFF8C6B57, // brown
        0xFF5C6B7A, // slate
    )

    fun colorFor(seed: String): Long {
        // Trimmed and lowercased first, so " Ann" and "ann" share a color; the Int hash may
        // overflow and go negative.
        val h = seed.trim().lowercase().fold(0) { acc, c -> 31 * acc + c.code }
        // floorMod keeps the index in 0 until colors.size even for a negative hash.
        return colors[Math.floorMod(h, colors.size)]
    }
}
