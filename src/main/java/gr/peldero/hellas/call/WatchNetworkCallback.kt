package gr.peldero.hellas.call

import android.net.ConnectivityManager

/** Callback δικτύου χωρίς επιπλέον χειρισμό. */
class WatchNetworkCallback : ConnectivityManager.NetworkCallback()
