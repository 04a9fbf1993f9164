/*
 * Opens a channel for the device's peer and backs off when none opens.
 */
package gr.peldero.hellas.p2p

internal suspend fun openForFlush(g: Sessions.Group, device: String) {
        try {
            val ch = Hellas.openChannel(g.peerNumber, device, Hpp.uuid7(), true)
            if (ch == null) {
                // apotyxia → backoff
                Hellas.channelBackoff(device)
            }
        } finally {
            // Runs even on failure or cancellation, clearing the opening marker.
            Hellas.opening.remove(device)
        }
}
