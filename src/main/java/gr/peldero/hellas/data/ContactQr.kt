package gr.peldero.hellas.data

/** Contact-card QR: encodes the user's number and scans to "add contact".
 *  Uses a web link carrying the number in the #add=NUMBER fragment. The bare
 *  "hellas:" scheme is still accepted on input. */
object ContactQr {
    // Contact link prefix; the number is appended after "#add=".
    private const val BASE = "https://chat.example/app/#add="

    fun link(number: String): String = BASE + number

    /** Parse a contact URL (or a raw "hellas:NNN" payload)
     *  → number string, or null if it's not a valid contact card. */
    fun parse(raw: String?): String? {
        val v = raw?.trim() ?: return null
        // The "#add=" test runs first, so it wins over the scheme prefix.
        val number = when {
            // Web link: everything after "#add=" up to an optional '&'.
            "#add=" in v -> v.substringAfter("#add=").substringBefore('&')
            // Bare-scheme payload.
            v.startsWith("hellas:") -> v.removePrefix("hellas:")
            else -> return null
        }
        // Accepts 1 to 8 digits, so "#add=123&x=1" yields "123" and an empty "hellas:" yields
        // null; isDigit also passes non-Latin decimal digits.
        if (number.length !in 1..8 || !number.all { it.isDigit() }) return null
        return number
    }
}
