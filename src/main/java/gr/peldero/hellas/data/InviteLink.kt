package gr.peldero.hellas.data

/**
 * Invite links carry the liveness code in the URI fragment (`#c=`).
 * This is the pure deep-link parse, unit-testable with no platform types.
 */
object InviteLink {
    data class Parsed(val code: String?, val valid: Boolean, val reason: String? = null)

    fun parse(uri: String?): Parsed {
        if (uri.isNullOrBlank()) return Parsed(null, false, "κενός σύνδεσμος")
        val frag = uri.substringAfter('#', "")
        if (frag.isBlank()) return Parsed(null, false, "λείπει το τμήμα #c=")
        /**
         * Without a leading c= the whole fragment up to the first & is taken as the code; trimmed
         * length must be 16 to 128 inclusive.
         */
        val code = frag.removePrefix("c=").substringBefore('&').trim()
        if (code.length < 16) return Parsed(null, false, "πολύ σύντομος κωδικός")
        if (code.length > 128) return Parsed(null, false, "υπερβολικά μεγάλος κωδικός")
        return Parsed(code, true)
    }
}
