package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import gr.peldero.hellas.call.P2PState

/** Διάρκεια από δευτερόλεπτα: Ω:ΛΛ:ΔΔ από μία ώρα και πάνω, αλλιώς ΛΛ:ΔΔ. */
private fun formatDuration(sec: Int): String {
    // For example, 3725 s gives "1:02:05" and 125 s gives "02:05".
    return if (sec >= 3600)
        "%d:%02d:%02d".format(sec / 3600, (sec % 3600) / 60, sec % 60)
    else "%02d:%02d".format(sec / 60, sec % 60)
}

/** Σύνοψη, χρώμα και γραμμές λεπτομερειών της ποιότητας από τα στατιστικά της κλήσης. */
private fun P2PState.callQuality(video: Boolean): Quality {
    val path = when (pairType) {
        "host" -> "P2P τοπικό"
        "srflx", "prflx" -> "P2P"
        "relay" -> "Relay"
        else -> "…"
    }
    // The shorter side is used so portrait and landscape frames rank the same: 1280×720 and
    // 720×1280 both give 720, which shows as "HD 720p". Zero or negative sizes become 0, meaning
    // no tier.
    val heightPx = minOf(rxW, rxH).takeIf { it > 0 } ?: 0
    val tier = when {
        heightPx >= 1080 -> "Full HD ${heightPx}p"
        heightPx >= 720 -> "HD ${heightPx}p"
        heightPx >= 480 -> "SD ${heightPx}p"
        heightPx > 0 -> "${heightPx}p"
        else -> ""
    }
    // A height of 0 (no video yet) does not count as bad, and neither does a negative RTT
    // (unknown). Only 1..239p drags the quality down.
    val healthy = !(lossPct > 5.0) && rttMs <= 400 && (!video || heightPx !in 1..239) && iceState != "DISCONNECTED"
    val mid = lossPct > 2.0 || rttMs > 200 || (video && heightPx in 240..479)
    // Red is checked before yellow, so any unhealthy metric wins over a merely middling one.
    val color = when {
        !healthy -> Color(0xFFFF453A)
        mid -> Color(0xFFFFD60A)
        else -> Color(0xFF32D74B)
    }
    val summary = buildList {
        add(path)
        if (video && tier.isNotEmpty()) add(tier) else if (!video) add("HD Voice")
        if (video && rxFps > 0) add("${rxFps}fps")
        // A negative RTT means unknown and is left out of the summary.
        if (rttMs >= 0) add("${rttMs} ms")
    }.joinToString(" · ")

    val rows = buildList {
        add("Διαδρομή" to when (pairType) {
            "host" -> "Άμεση (ίδιο δίκτυο)"
            "srflx", "prflx" -> "Άμεση P2P"
            "relay" -> "Μέσω TURN (κρυπτογραφημένη)"
            else -> "—"
        })
        if (video) {
            add("Λήψη βίντεο" to if (rxW > 0) "${rxW}×${rxH} · ${rxFps} fps" else "—")
            add("Αποστολή βίντεο" to if (txW > 0) "${txW}×${txH}" else "—")
        }
        // For example, sendTier 720 with limit "cpu" gives "720p (επεξεργαστής)". An unknown limit
        // adds no suffix.
        if (video && sendTier > 0) add("Βαθμίδα αποστολής" to "${sendTier}p" + when (limit) {
            "bandwidth" -> " (δίκτυο)"; "cpu" -> " (επεξεργαστής)"; "battery" -> " (εξοικονόμηση)"
            "thermal" -> " (θερμοκρασία)"; "light" -> " (χαμηλός φωτισμός)"; else -> ""
        })
        if (network.isNotEmpty()) add("Δίκτυο" to (network + if (iceRestarts > 0) " · επανασυνδέσεις $iceRestarts" else ""))
        add("Καθυστέρηση" to if (rttMs >= 0) "$rttMs ms" else "—")
        add("Jitter" to "$jitterMs ms")
        add("Απώλειες" to "%.1f%%".format(lossPct))
        add("Ρυθμός" to "↓ $rxKbps · ↑ $txKbps kbps")
        if (availKbps > 0) add("Διαθέσιμο εύρος" to "$availKbps kbps")
        if (codec.isNotEmpty()) add("Codec" to "$codec · Opus")
        add("Κρυπτογράφηση" to "DTLS-SRTP · άκρο σε άκρο")
    }
    return Quality(summary, color, rows)
}

@Composable
private fun LegChip(name: String, sub: String, active: Boolean, onClick: () -> Unit) {
    // Η ενεργή γραμμή ξεχωρίζει με πράσινο φόντο, οι υπόλοιπες μένουν ημιδιάφανες μαύρες.
    val bg = if (active) Color(0xFF2EBD59).copy(alpha = 0.85f) else Color.Black.copy(alpha = 0.45f)
    Column(
        Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        Text(name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(sub, color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp, maxLines = 1)
    }
}

/** Κατάσταση γραμμής: διάρκεια όταν είναι συνδεδεμένη, αλλιώς μήνυμα σύνδεσης ή αποτυχίας. */
private fun legStatus(st: P2PState, seconds: Int, outgoing: Boolean): String = when {
    // Connected is checked first, so it takes precedence over the failed flag.
    st.connected -> formatDuration(seconds)
    st.failed -> "Η κλήση δεν συνδέθηκε"
    // An outgoing leg shows "Κλήση…" until the remote description is set.
    outgoing && !st.remoteDescSet -> "Κλήση…"
    else -> "Σύνδεση…"
}
