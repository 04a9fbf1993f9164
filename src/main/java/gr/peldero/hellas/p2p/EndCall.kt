package gr.peldero.hellas.p2p

import kotlinx.coroutines.delay

/** Call finished: drop the registry entry after a 5 s grace window. */
suspend fun endCall(cid: String) {
    // The entry stays in calls for 5 s; cancelling here skips removal.
    delay(5_000)
    Hellas.calls.remove(cid)
}
