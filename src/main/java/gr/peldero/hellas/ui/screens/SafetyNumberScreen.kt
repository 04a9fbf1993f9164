/*
 * Derives a 60-digit safety number from the local credential and the peer's trusted device
 * credentials, and shows it as a QR code and as grouped digits. The screen compares the number
 * with a scanned payload supplied by the caller. Key-change state is read from
 * Hellas.sessions.keyChanged. While the peer is in that set, a warning and an accept button appear
 * above the number. The number is recomputed when this state flips.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import gr.peldero.hellas.crypto.Mls
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.ui.components.QrImage
import gr.peldero.hellas.ui.theme.hellasColors
import java.math.BigInteger
import java.security.MessageDigest

/**
 * Αριθμός ασφαλείας: 30 ψηφία ανά πλευρά από το SHA-256 του αριθμού της και των credentials των
 * συσκευών της, οι δύο πλευρές με τη σειρά του αριθμού, ώστε και οι δύο να βλέπουν τα ίδια 60 ψηφία.
 */
fun safetyNumber(myNumber: String, myCreds: List<String>, peer: String, peerCreds: List<String>): String {
    // Hashes the number, a newline, then the credentials sorted and joined by newlines. Sorting
    // makes the result independent of the order in which the devices were listed.
    fun half(n: String, creds: List<String>): String {
        val h = MessageDigest.getInstance("SHA-256").digest((n + "\n" + creds.sorted().joinToString("\n")).toByteArray())
        // Reads the first 30 digest bytes as six unsigned big-endian 5-byte integers, each reduced
        // mod 100000 and zero-padded. For example, bytes 00 00 01 86 A0 are 100000, which gives
        // "00000". Six groups of 5 give 30 digits per side.
        return (0 until 6).joinToString("") { i -> "%05d".format(BigInteger(1, h.copyOfRange(i * 5, i * 5 + 5)).mod(BigInteger.valueOf(100_000))) }
    }
    // Ordering both halves by the number string means each party builds the same 60-digit string,
    // whichever side is "my" side.
    return listOf(myNumber to myCreds, peer to peerCreds).sortedBy { it.first }.joinToString("") { half(it.first, it.second) }
}

/** Ο αριθμός ασφαλείας με τον [number]: το δικό μας credential και όσα εμπιστευόμαστε για τις συσκευές του· null πριν από αυτά. */
fun safetyNumberOf(number: String): String? {
    // Null when there is no session or local credential. The screen then shows its "no secure
    // connection" text.
    val me = Hellas.api.session?.number ?: return null
    if (Mls.cred.isEmpty()) return null
    // Merges device ids the API knows with those that have sessions, dropping duplicates.
    val devices = (Hellas.api.knownDevices(number).map { it.deviceId } + Hellas.sessions.devicesOf(number)).distinct()
    // Only devices with a trusted credential contribute. If none is trusted, the result is null.
    val creds = devices.mapNotNull { Hellas.sessions.trustedCred(number, it) }
    if (creds.isEmpty()) return null
    return safetyNumber(me, listOf(Mls.cred), number, creds)
}

@Composable
fun SafetyNumberScreen(number: String, username: String, onBack: () -> Unit, onScan: () -> Unit, scannedPayload: String?) {
    val c = hellasColors
    // Collecting the flow as state recomposes the screen whenever the set of numbers with changed
    // keys is updated.
    val keyChanged by Hellas.sessions.keyChanged.collectAsState()
    val blocked = number in keyChanged
    // Cached per number and per blocked flag. Credentials that change without flipping either key
    // are not picked up until the screen is recomposed from scratch.
    val safety = remember(number, blocked) { safetyNumberOf(number) }
    Column(Modifier.fillMaxSize().background(c.background)) {
        Header("Αριθμός ασφαλείας", onBack)
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (blocked) {
                Text(
                    "⚠️ Ο αριθμός ασφαλείας με τον/την $username άλλαξε: μπορεί να έβαλε νέα συσκευή ή να ξαναεγκατέστησε την εφαρμογή. " +
                        "Συγκρίνετε τον νέο αριθμό και επιβεβαιώστε τον.",
                    color = c.textPrimary, fontSize = 14.sp,
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(c.warning.copy(alpha = 0.18f)).padding(12.dp),
                )
                Spacer(Modifier.height(12.dp))
                // Delegates to Hellas.acceptKeyChange. The warning hides only when the number
                // drops out of keyChanged, which also recomputes the safety number.
                Button(
                    onClick = { Hellas.acceptKeyChange(number) },
                    colors = ButtonDefaults.buttonColors(containerColor = c.accent, contentColor = c.onAccent),
                    content = verifiedNumberContent,
                )
                Spacer(Modifier.height(16.dp))
            }
            if (safety == null) {
                Text("Δεν υπάρχει ακόμη ασφαλής σύνδεση με τον/την $username. Στείλτε ένα μήνυμα και ξαναδοκιμάστε.", color = c.textSecondary, textAlign = TextAlign.Center)
            } else {
                Text("Συγκρίνετε τους αριθμούς με τον/την $username ή σαρώστε τον κωδικό του/της.", color = c.textSecondary, textAlign = TextAlign.Center)
                Spacer(Modifier.height(16.dp))
                QrImage(safety, size = 200.dp)
                Spacer(Modifier.height(16.dp))
                Text(
                    safety.chunked(5).chunked(4).joinToString("\n") { it.joinToString("  ") },
                    color = c.textPrimary, fontFamily = FontFamily.Monospace, fontSize = 18.sp, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(16.dp))
                if (scannedPayload != null) {
                    // Only surrounding whitespace is tolerated. The scanned text must equal the 60
                    // digits exactly, the same string the QR above encodes.
                    val ok = scannedPayload.trim() == safety
                    Text(
                        if (ok) "✅ Οι αριθμοί ταιριάζουν: η επικοινωνία με τον/την $username είναι επαληθευμένη."
                        else "❌ Οι αριθμοί δεν ταιριάζουν. Ο κωδικός που σαρώσατε δεν είναι αυτής της συνομιλίας.",
                        color = if (ok) c.success else c.danger, textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(12.dp))
                }
                // Scanning is handled by the caller. Its result comes back through scannedPayload.
                OutlinedButton(onClick = onScan) {
                    Icon(Icons.Rounded.QrCodeScanner, null, tint = c.accent)
                    Text("  Σάρωση κωδικού", color = c.accent)
                }
            }
        }
    }
}
