package gr.peldero.hellas.ui.screens

import gr.peldero.hellas.p2p.Hellas

/**
 * Callers cannot tell whether logout succeeded, because nothing thrown by Hellas.logout escapes.
 */
internal suspend fun logoutHellas() {
    // Logout failures are ignored.
    try { Hellas.logout() } catch (t: Throwable) {}
}
