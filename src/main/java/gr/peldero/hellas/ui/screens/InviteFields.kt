package gr.peldero.hellas.ui.screens

import kotlin.text.Regex

// ── Επικύρωση πεδίων πρόσκλησης (όνομα χρήστη / κωδικός) ────────────────────
object InviteFields {
    private val USER = Regex("^[a-z0-9._=-]{3,32}$")

    /** Εξάγει τον κωδικό από το ακατέργαστο κείμενο. */
    fun codeFrom(raw: String): String =
        raw.trim().substringAfter("#c=")
            .split(*charArrayOf('&', ' ', '\n', '\t')).first().trim().trimEnd(*charArrayOf('.', ',', ')'))

    /** Σφάλμα επικύρωσης (ελληνικά) για όνομα χρήστη + κωδικό· null αν εντάξει. */
    fun check(username: String, password: String): String? {
        val u = username.trim().lowercase()
        if (u.isEmpty() && password.isEmpty()) return null
        if (u.isEmpty()) return "Συμπλήρωσε όνομα χρήστη"
        if (!USER.matches(u))
            return "Όνομα χρήστη: μόνο λατινικά πεζά, αριθμοί και . _ = - (3–32 χαρακτήρες) — π.χ. «maria.k»"
        if (u.all { it.isDigit() })
            return "Το όνομα χρήστη δεν μπορεί να είναι μόνο αριθμοί"
        if (password.isNotEmpty() && password.length < 12)
            return "Ο κωδικός θέλει τουλάχιστον 12 χαρακτήρες"
        return null
    }
}
