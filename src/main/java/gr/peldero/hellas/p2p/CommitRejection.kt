package gr.peldero.hellas.p2p

/** After a rejected commit, routes [number] again over the current session, if there is one. */
class CommitRejection(private val number: String) {
    suspend fun run() {
        // Without a session this does nothing, and nothing is kept for later.
        Hellas.api.session?.let { Hellas.route(number, it) }
    }
}
