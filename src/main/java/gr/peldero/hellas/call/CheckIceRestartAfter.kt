package gr.peldero.hellas.call

import kotlinx.coroutines.delay

/** Μετά από `delayMs`, ζητά ICE restart αν η σύνδεση είναι ακόμα DISCONNECTED. */
internal suspend fun P2PCallEngine.checkIceRestartAfter(delayMs: Long) {
    delay(delayMs)
    // Rechecked after the delay, so a closed or recovered call skips the restart.
    if (closed) return
    if (_state.value.iceState != "DISCONNECTED") return
    requestRestart("disconnected")
}
