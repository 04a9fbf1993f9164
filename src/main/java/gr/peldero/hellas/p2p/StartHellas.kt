package gr.peldero.hellas.p2p

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import gr.peldero.hellas.net.ApiException
import kotlin.math.min
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Επαναλαμβάνει το setupKeys με backoff και μετά ξεκινά το WebSocket. */
fun CoroutineScope.startHellas() = launch {
    var setupFailCount = 0
    var errCode = -1
    while (isActive) {
        // δεν χτυπάμε το δίκτυο όταν δεν υπάρχει σύνδεση· περιμένουμε να επιστρέψει
        if (runCatching {
                val c = Hellas.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                c.getNetworkCapabilities(c.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
            }.getOrDefault(true)) {
            errCode = -1
            if (runCatching { Hellas.setupKeys() }.onFailure { t ->
                Hellas._setup.value = if (t is ApiException) t.message ?: "Σφάλμα" else "Σφάλμα κλειδιών"
                errCode = (t as? ApiException)?.code ?: -1
                Log.w("HellasV2", "setup keys failed: ${t::class.java.simpleName} code=$errCode", t)
            }.isSuccess) {
                break   // κλειδιά ανεβασμένα → προχωράμε για να συνδεθεί το WebSocket
            }
            // κωδικός 0 ή ≥500 → μεγαλύτερη παύση· οι υπόλοιποι με τον απλό μετρητή αποτυχιών
            setupFailCount = (setupFailCount + 1).coerceAtMost(8)
            // Codes 0 and 500 or above jump two steps ahead. Any other code, including -1 for
            // non-API errors, uses the plain count.
            val big = if (errCode != 0 && errCode < 500) setupFailCount.coerceAtMost(8) else (setupFailCount + 2).coerceAtMost(8)
            // Starts at 10 s and doubles each step. Step 3 gives 40 s; step 8 (1280 s) is capped
            // at 15 minutes.
            delay(min(10_000L shl (big - 1), 15 * 60_000L))
        } else {
            // Without a wake signal, connectivity is checked again after 60 s.
            withTimeoutOrNull(60_000) { Hellas.netWake.receive() }   // περιμένουμε επιστροφή σύνδεσης (ή backstop)
        }
    }
    Hellas._setup.value = ""   // καθαρίζει το μήνυμα σφάλματος
    Hellas.socket.start()
    // Wake signals now reach the socket rather than the setup loop, and the retry loop through its own channel.
    launch { for (n in Hellas.netWake) { Hellas.socket.onNetworkRestored(); Hellas.retryWake.trySend(Unit) } }
    Hellas.subscribePresence()
    launch { Hellas.drainFolder(Hellas.FOLDER_INBOX, "1") }
    // βρόχος επανάληψης
    launch { Hellas.retryLoop() }
}
