package gr.peldero.hellas.p2p

import gr.peldero.hellas.net.Session

/** Routes to the number with the given session. */
suspend fun routeControl(number: String, s: Session) {
    // Routes with the caller's session; any exception from route reaches the caller.
    Hellas.route(number, s)
}
