@file:OptIn(
    androidx.compose.material3.ExperimentalMaterial3Api::class,
)

package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import gr.peldero.hellas.ui.UiPrefs
import gr.peldero.hellas.ui.theme.hellasColors

/** Κλήση σε αναμονή & βίντεο: χρόνος αναμονής, ήχοι, βίντεο. */
@Composable
private fun CallWaitingSettings() {
    val c = hellasColors
    val ringTimeout by UiPrefs.ringTimeoutSec.collectAsState()
    val ringback by UiPrefs.ringbackOn.collectAsState()
    val offerVoicemail by UiPrefs.offerVoicemail.collectAsState()
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text("Χρόνος αναμονής απάντησης", color = c.textPrimary,
            fontWeight = FontWeight.Medium)
        Text("Μετά από τόσα δευτερόλεπτα χωρίς απάντηση η κλήση σταματά.",
            color = c.textSecondary, style = MaterialTheme.typography.bodySmall)
        Row(modifier = Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top) {
            // Only an exact match with an entry of RING_TIMEOUTS marks a chip selected; a stored
            // timeout outside the list leaves every chip unselected. A value of 30 is labelled
            // "30″".
            UiPrefs.RING_TIMEOUTS.forEach { sec ->
                androidx.compose.material3.FilterChip(
                    selected = ringTimeout == sec,
                    onClick = remember(sec) { { UiPrefs.setRingTimeout(sec) } },
                    label = { Text("$sec″") }
                )
            }
        }
    }
    // No key is needed because the lambda captures nothing that changes between compositions.
    SettingSwitch("Ήχος αναμονής",
        "Απαλό «τουτ… τουτ…» όσο περιμένετε απάντηση",
        ringback,
        onChange = remember { { v: Boolean -> UiPrefs.setRingback(v) } })
    SettingSwitch("Ηχογραφημένο μήνυμα",
        "Πρόταση για ηχογραφημένο μήνυμα όταν δεν απαντούν. Η ηχογράφηση δεν ξεκινά ποτέ αυτόματα.",
        offerVoicemail,
        onChange = remember { { v: Boolean -> UiPrefs.setOfferVoicemail(v) } })
    SettingSwitch("Βίντεο H.265 / HEVC (υλικό)",
        "Πρώτη επιλογή: ίδια ποιότητα με λιγότερα δεδομένα. Χρησιμοποιείται μόνο αν το υποστηρίζουν και οι δύο· αλλιώς H.264 ή VP8 αυτόματα.",
        UiPrefs.h265Video.collectAsState().value,
        onChange = remember { { v: Boolean -> UiPrefs.setH265Video(v) } })
    val h265only = UiPrefs.h265Only.collectAsState().value
    // Computed once while this composable stays in composition; a later change in HevcCheck does
    // not swap the two "Μόνο H.265" switches until the screen is composed afresh.
    val hevcOk = remember { gr.peldero.hellas.call.HevcCheck.hwEncode && gr.peldero.hellas.call.HevcCheck.hwDecode }
    if (hevcOk) {
    SettingSwitch("Μόνο H.265",
        "Κάθε βιντεοκλήση με H.265 — και το άλλο κινητό προσαρμόζεται αυτόματα. Αν εκείνο δεν μπορεί να στείλει H.265, η κλήση γίνεται με H.264 και εμφανίζεται μήνυμα.",
        h265only, onChange = remember { { v: Boolean -> UiPrefs.setH265Only(v) } })
    } else {
    // Always shows off and ignores input, and leaves the stored h265Only value untouched, so a
    // value saved earlier stays in UiPrefs.
    SettingSwitch("Μόνο H.265 (μη διαθέσιμο)",
        "Αυτό το κινητό δεν έχει κωδικοποιητή H.265 υλικού — μπορεί να ΛΑΒΕΙ H.265 αλλά όχι να στείλει. Οι κλήσεις γίνονται με H.264.",
        false, enabled = false, onChange = remember { { _: Boolean -> } })
    }
    SettingSwitch("Σμίκρυνση κλήσης σε παραθυράκι",
        "Όταν βγαίνεις από την κλήση (π.χ. Αρχική), να μικραίνει σε μικρό παράθυρο. Εξ ορισμού κλειστό — σε κάποια κινητά ενεργοποιούνταν συνεχώς μόνο του.",
        UiPrefs.autoPip.collectAsState().value,
        onChange = remember { { v: Boolean -> UiPrefs.setAutoPip(v) } })
    SettingSwitch("Απευθείας σύνδεση σε δίκτυο κινητής",
        "Όταν η κλήση περνά από τη γέφυρα, δοκιμάζει απευθείας σύνδεση με το άλλο κινητό. Πρέπει να είναι ανοιχτό ΚΑΙ στα δύο κινητά. Αν δεν πετύχει, η κλήση συνεχίζει κανονικά μέσω γέφυρας. Κλείστε το αν δείτε προβλήματα σύνδεσης κατά την κλήση.",
        UiPrefs.directMobile.collectAsState().value,
        onChange = remember { { v: Boolean -> UiPrefs.setDirectMobile(v) } })
    SettingSwitch("Βίντεο H.264 (υλικό)",
        "Καθαρότερη εικόνα, λιγότερη ζέστη και μπαταρία. Απενεργοποιήστε μόνο αν η κάμερα δεν φαίνεται στον άλλον.",
        UiPrefs.h264Video.collectAsState().value,
        onChange = remember { { v: Boolean -> UiPrefs.setH264Video(v) } })
    // Προτεραιότητα βίντεο: τι θυσιάζεται όταν δεν φτάνει το δίκτυο —
    // καθαρή εικόνα με λιγότερα καρέ, ή κίνηση με χαμηλότερη ανάλυση.
    val videoPriority = UiPrefs.videoPriority.collectAsState().value
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text("Προτεραιότητα βίντεο", color = c.textPrimary, fontWeight = FontWeight.Medium)
        Text("Τι θυσιάζεται όταν δεν φτάνει το δίκτυο: «Ευκρίνεια» κρατά καθαρή εικόνα με λιγότερα καρέ, «Ομαλότητα» κρατά κίνηση με χαμηλότερη ανάλυση.",
            color = c.textSecondary, style = MaterialTheme.typography.bodySmall)
        Row(modifier = Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top) {
            // The integers 0, 1 and 2 are what gets stored; if the stored priority is any other
            // number, no chip appears selected.
            listOf(0 to "Ισορροπία", 1 to "Ευκρίνεια", 2 to "Ομαλότητα").forEach { (v, label) ->
                FilterChip(
                    selected = videoPriority == v,
                    onClick = remember(v) { { UiPrefs.setVideoPriority(v) } },
                    label = { Text(label, softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelMedium) }
                )
            }
        }
    }

}
