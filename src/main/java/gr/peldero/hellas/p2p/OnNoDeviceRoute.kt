/*
 * Routes the number through the current API session, and does nothing when there is no session.
 */
package gr.peldero.hellas.p2p

internal suspend fun onNoDeviceRoute(number: String) {
    Hellas.api.session?.let { Hellas.route(number, it) }
}
