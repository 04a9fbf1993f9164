package gr.peldero.hellas.net

/** Outcome of a send. */
enum class SendResult {
    SENT,
    OFFLINE,
    NO_DEVICE,
    /**
     * Used by failAll to resolve every pending waiter.
     */
    ERROR,
}
