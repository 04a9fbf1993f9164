package gr.peldero.hellas.net

/** API error carrying a numeric [code] and a message. */
class ApiException(val code: Int, message: String, cause: Throwable? = null) : Exception(message, cause)
