package gr.peldero.hellas.net

/** Server ack outcome: OK, FAIL or TIMEOUT. */
enum class AckResult { OK, FAIL, TIMEOUT }
