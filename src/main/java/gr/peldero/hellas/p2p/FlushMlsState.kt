package gr.peldero.hellas.p2p

import gr.peldero.hellas.crypto.Mls

/** Αποθήκευση της κατάστασης MLS· τυχόν σφάλμα αγνοείται. */
suspend fun flushMlsState() {
    // Flush failures never reach the caller.
    runCatching { Mls.flush() }
}
