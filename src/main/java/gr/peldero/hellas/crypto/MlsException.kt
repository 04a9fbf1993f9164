package gr.peldero.hellas.crypto

/** Σφάλμα της μηχανής MLS: ο κωδικός της ("NOT_MEMBER", "POLICY", "UNKNOWN_GROUP", …) και λεπτομέρεια. */
class MlsException(val code: String, val detail: String) : Exception("$code: $detail")
