package gr.peldero.hellas.call

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Αρχική βαθμίδα αποστολής από το δίκτυο της κλήσης: 720p σε Wi-Fi/Ethernet, αλλιώς 540p. */
object LinkProfile {
    private fun caps(ctx: Context): NetworkCapabilities? = runCatching {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.getNetworkCapabilities(cm.activeNetwork)
    }.getOrNull()

    /** Index into the engine's tiers (0 = 360p … 3 = 1080p). */
    fun initialTier(ctx: Context): Int {
        val c = caps(ctx) ?: return 1
        return if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) 2 else 1
    }

    fun describe(ctx: Context): String {
        val c = caps(ctx) ?: return "χωρίς δίκτυο"
        return when {
            c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Κινητό"
            c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            else -> "Δίκτυο"
        }
    }
}
