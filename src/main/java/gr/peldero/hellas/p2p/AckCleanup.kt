package gr.peldero.hellas.p2p

/** Deletes the vault entry `oc_<base>_<part>`, ignoring failures. */
class AckCleanup(private val base: String, private val part: String) {
    /**
     * For base "a" and part "2", deletes "oc_a_2"; any exception is dropped.
     */
    fun run() { runCatching { Hellas.vault.delete("oc_${base}_$part") } }
}
