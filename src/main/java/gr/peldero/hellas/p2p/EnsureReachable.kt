package gr.peldero.hellas.p2p

import gr.peldero.hellas.net.Session

/**
 * Makes sure the number can be reached: drops the cached claim, routes again (ignoring
 * failures), refreshes presence and logs how many devices and presence entries are known.
 */
suspend fun ensureReachable(number: String, s: Session) {
    Hellas.api.invalidateClaim(number)                                   // drop the cached claim before routing
    // Route failures are swallowed so the presence refresh and log still run.
    runCatching { Hellas.route(number, s) }
    Hellas.refreshPresence(number)
    val devs = Hellas.sessions.devicesOf(number).size
    // A number with no presence entry counts as 0 instead of failing.
    val live = Hellas._presence.value[number]?.size ?: 0
    Diag.i("ensureReachable num=$number devs=$devs presence=$live")
}
