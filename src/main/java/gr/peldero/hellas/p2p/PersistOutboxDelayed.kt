/*
 * Waits 500 ms, clears outboxDirty, then stores the outbox as UTF-8 JSON under outbox_v1 in the
 * vault.
 */
package gr.peldero.hellas.p2p

import kotlinx.coroutines.delay

internal suspend fun persistOutboxDelayed() {
    delay(500)
    Hellas.outboxDirty.set(false)
    // Write failures are ignored.
    runCatching { Hellas.vault.write("outbox_v1", Hellas.outbox.toJson().toByteArray(Charsets.UTF_8)) }
}
