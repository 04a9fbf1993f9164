package gr.peldero.hellas.p2p

/** Drains [Hellas.sigQueue], running each queued send; a failing send does not stop the loop. */
internal class SigQueueDrain {
    /**
     * Each send's result or exception is discarded.
     */
    suspend fun drain() {
        // Each queued send is taken off the queue as it runs, so a later drain does not repeat it.
        generateSequence { Hellas.sigQueue.poll() }.forEach { s -> runCatching { s() } }
    }
}
