/*
 * Reports network changes to Hellas.socket and, once a network is validated, signals netWake,
 * which wakes the setup loop or, after setup, the socket and retry loop.
 */
package gr.peldero.hellas.p2p

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal class WatchNetwork : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) {
        val online = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        Hellas.socket.onNetwork(n.networkHandle, online)
        if (online) Hellas.netWake.trySend(Unit)           // → δοκίμασε πάλι το συγχρονισμό
    }

    /**
     * A lost network is reported as handle 0 and offline.
     */
    override fun onLost(n: Network) { Hellas.socket.onNetwork(0L, false) }
}
