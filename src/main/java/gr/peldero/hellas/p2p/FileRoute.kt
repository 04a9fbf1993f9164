/*
 * Routes a file for a number by passing the session to route.
 */
package gr.peldero.hellas.p2p

import gr.peldero.hellas.net.Session

internal suspend fun Hellas.routeFile(number: String, session: Session) = route(number, session)
