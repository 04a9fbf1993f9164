package gr.peldero.hellas.p2p

import gr.peldero.hellas.net.Session

/**
 * Files take the same route as any other message for this number.
 */
private suspend fun Hellas.routeFile(number: String, session: Session) = route(number, session)
