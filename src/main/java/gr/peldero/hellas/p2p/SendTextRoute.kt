/*
 * Routes the number through the session, subscribes to presence, then returns the route result.
 */
package gr.peldero.hellas.p2p

import gr.peldero.hellas.net.Session

internal suspend fun sendTextRoute(number: String, session: Session) =
    Hellas.route(number, session)
        .also { Hellas.subscribePresence() }
