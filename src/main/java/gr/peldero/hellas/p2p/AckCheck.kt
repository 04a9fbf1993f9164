package gr.peldero.hellas.p2p

import kotlinx.coroutines.delay

/** Έλεγχος ack μετά από καθυστέρηση. Για afterMs ≥ 20s γίνεται flush μόνο
 *  αν η συσκευή έχει ακόμη inflight μηνύματα· αλλιώς flush πάντα. */
internal suspend fun Hellas.checkAckAfter(afterMs: Long, device: String) {
    delay(afterMs)
    // Cleared before any flush, so the device's entry is gone whichever branch runs.
    ackCheck.remove(device)
    if (afterMs >= 20_000L) {
        val hasInflight = inflight.values.any { it.device == device }
        if (hasInflight) {
            flush(device)
        }
    } else {
        flush(device)
    }
}
