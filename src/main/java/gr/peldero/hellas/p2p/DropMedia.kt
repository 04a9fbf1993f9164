package gr.peldero.hellas.p2p

/** Deletes the stored bytes of these media ids from the vault; failures are ignored. */
fun dropMedia(mids: List<String>) {
    for (mid in mids) {
        // Each id is tried on its own, so one failure doesn't stop the rest.
        runCatching { Hellas.vault.delete("media_$mid") }
    }
}
