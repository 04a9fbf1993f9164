package gr.peldero.hellas.p2p

/** Accept a peer's new identity: route to the number again with the current session. */
suspend fun acceptKeyChange(number: String) {
    // Re-routing is the whole acceptance step here; with no session nothing happens.
    val s = Hellas.api.session ?: return                                 // no session → nothing to route with
    Hellas.route(number, s)
}
