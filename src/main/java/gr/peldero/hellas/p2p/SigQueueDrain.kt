package gr.peldero.hellas.p2p

/** Drains [Hellas.sigQueue], running each queued send; a failing send does not stop the loop. */
internal class SigQueueDrain {
    /**
     * Each send's result or exception is discarded.
     */
    suspend fun drain() {
        // Iterates the queue as it stands and removes no entries.
        for (s in Hellas.sigQueue) runCatching { s() }
    }
}
