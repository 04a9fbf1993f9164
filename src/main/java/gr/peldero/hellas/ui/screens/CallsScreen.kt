/*
 * Shows the call history kept on this device as a list grouped by day, which can be filtered and
 * searched. CallsScreen collects CallLog.entries and Hellas.conversations as Compose state. It
 * keeps a missed-only toggle and a search query, builds the visible list from them, and adds a day
 * header before each CallRow whenever the day changes. Clearing and deleting first set a pending
 * value that opens a ConfirmDialog, and only its confirm calls CallLog.clear or CallLog.remove.
 * callKindLabel and callDurationLabel build the text shared by the rows, the dialogs and the
 * accessibility descriptions.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.CallMade
import androidx.compose.material.icons.automirrored.rounded.CallMissed
import androidx.compose.material.icons.automirrored.rounded.CallReceived
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import gr.peldero.hellas.data.CallLog
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.ui.components.Avatar
import gr.peldero.hellas.ui.components.ConfirmDialog
import gr.peldero.hellas.ui.components.EmptyState
import gr.peldero.hellas.ui.components.SearchField
import gr.peldero.hellas.ui.theme.hellasColors

/** Οθόνη κλήσεων (φωνή ή βίντεο).
 *  Τοπικό ιστορικό, ομαδοποίηση κατά ημέρα, φίλτρο αναπάντητων, αναζήτηση, καθαρισμός
 *  + αφαίρεση ανά καταχώριση (long-press) — όλα με confirm όπου καταστρέφουν. */
@Composable
fun CallsScreen(onRedial: (id: String, video: Boolean) -> Unit, onOpenChat: (id: String, name: String) -> Unit) {
    val entries by CallLog.entries.collectAsState()
    // Its value is never read below; it only appears among the remember keys of visible.
    val conversations by Hellas.conversations.collectAsState() // κλειδί για νέο φιλτράρισμα όταν αλλάζουν οι συνομιλίες
    var missedOnly by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // pendingClear keeps the clear-history dialog open while true; pendingRemove holds the entry
    // whose delete dialog is shown, and null means no dialog.
    var pendingClear by remember { mutableStateOf(false) }
    var pendingRemove by remember { mutableStateOf<CallLog.Entry?>(null) }

    // The filter runs again only when one of the four keys changes, and it keeps the order of
    // entries. The missed filter matches MISSED alone, so DECLINED calls are hidden by it even
    // though their rows are drawn in red. The query is trimmed, then matched against the number
    // case-sensitively and against the display name ignoring case, so " ann " finds "Anna". A
    // blank query keeps every entry.
    val visible = remember(entries, missedOnly, query, conversations) {
        val q = query.trim()
        entries.filter { e ->
            (!missedOnly || e.kind == CallLog.Kind.MISSED) &&
                (q.isEmpty() || e.number.contains(q) || Hellas.name(e.number).contains(q, ignoreCase = true))
        }
    }

    Column(Modifier.fillMaxSize().background(hellasColors.background)) {
        Header("Κλήσεις", actions = {
            if (entries.isNotEmpty()) {
                // The overflow menu, with its single clear action, appears only when there is
                // history.
                OverflowMenu(listOf("Εκκαθάριση ιστορικού" to { pendingClear = true }))
            }
        })
        // Search and chips are hidden when there is no history at all, so that case shows only the
        // empty state.
        if (entries.isNotEmpty()) {
            SearchField(query, { query = it }, "Αναζήτηση κλήσεων")
            Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip pairs a value of missedOnly with its label and counts as selected when
                // the toggle equals that value.
                listOf(false to "Όλες", true to "Αναπάντητες").forEach { (value, label) ->
                    FilterChip(
                        selected = missedOnly == value, onClick = { missedOnly = value }, label = { Text(label) },
                        shape = RoundedCornerShape(18.dp),
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = hellasColors.accent, selectedLabelColor = hellasColors.onAccent,
                        ),
                    )
                }
            }
        }

        when {
            // Order matters here: no history at all shows the full empty state, while history that
            // the filters hide falls to the next branch.
            entries.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                EmptyState(
                    Icons.Rounded.Call,
                    "Καμία κλήση ακόμη",
                    "Οι φωνητικές και βιντεοκλήσεις σας θα εμφανίζονται εδώ. Το ιστορικό μένει μόνο σε αυτή τη συσκευή.",
                )
            }
            visible.isEmpty() -> Box(Modifier.fillMaxWidth().padding(top = 48.dp), Alignment.Center) {
                // "No missed calls" is shown only when the missed toggle alone emptied the list;
                // any non-blank query gives "no calls found".
                Text(
                    if (missedOnly && query.isBlank()) "Καμία αναπάντητη κλήση" else "Δεν βρέθηκαν κλήσεις",
                    color = hellasColors.textSecondary, style = MaterialTheme.typography.bodyMedium,
                )
            }
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 4.dp, bottom = 16.dp)) {
                // lastDay is a plain local that restarts each time this builder runs. Entries from
                // today at 10:00, today at 09:00 and yesterday give: header, row, row, header,
                // row. Grouping assumes that entries from the same day are next to each other in
                // the list.
                var lastDay = ""
                visible.forEach { e ->
                    val day = dayLabel(e.ts)
                    if (day != lastDay) {
                        // The header takes its key from the first entry of its day, with a "d_"
                        // prefix so that it differs from that entry's own row key; keys in a
                        // LazyColumn must be unique.
                        item(key = "d_${e.cid}") {
                            Text(
                                day, color = hellasColors.textSecondary, style = MaterialTheme.typography.labelMedium,
                                modifier = Modifier.padding(start = 20.dp, top = 14.dp, bottom = 4.dp),
                            )
                        }
                        lastDay = day
                    }
                    item(key = e.cid) {
                        // Redial reuses the entry's number and its video flag; opening the chat
                        // passes the name as it resolves now.
                        CallRow(e, onCall = { onRedial(e.number, e.video) }, onOpen = { onOpenChat(e.number, Hellas.name(e.number)) },
                            onLong = { pendingRemove = e })
                    }
                }
            }
        }
    }

    // The dialog stays composed as long as pendingClear is true.
    if (pendingClear) {
        ConfirmDialog(
            title = "Εκκαθάριση ιστορικού κλήσεων;",
            message = "Θα σβηστεί όλο το ιστορικό κλήσεων ΜΟΝΟ από αυτή τη συσκευή. Δεν αναιρείται.",
            confirmLabel = "Εκκαθάριση", destructive = true,
            onConfirm = { CallLog.clear() }, onDismiss = { pendingClear = false },
        )
    }
    // The message lets the user see which entry is about to be deleted: name, kind, day and time.
    pendingRemove?.let { e ->
        ConfirmDialog(
            title = "Διαγραφή από το ιστορικό;",
            message = "${Hellas.name(e.number)} · ${callKindLabel(e)} · ${dayLabel(e.ts)} ${chatTimeLabel(e.ts)}",
            confirmLabel = "Διαγραφή", destructive = true,
            onConfirm = { CallLog.remove(e.cid) }, onDismiss = { pendingRemove = null },
        )
    }
}

/** Ανθρώπινη ετικέτα τύπου/κατεύθυνσης κλήσης. */
fun callKindLabel(e: CallLog.Entry): String {
    val type = if (e.video) "Βιντεοκλήση" else "Φωνητική κλήση"
    // This when has no else branch, so a new CallLog.Kind has to be added here before the code
    // compiles.
    return when (e.kind) {
        CallLog.Kind.OUTGOING -> "Εξερχόμενη · $type"
        CallLog.Kind.INCOMING -> "Εισερχόμενη · $type"
        CallLog.Kind.MISSED -> "Αναπάντητη · $type"
        CallLog.Kind.DECLINED -> "Απορρίφθηκε · $type"
    }
}

/** Διάρκεια σε ανθρώπινη μορφή ("42″" / "3′ 12″" / "1 ώ 5′"). "" αν ≤ 0. */
fun callDurationLabel(sec: Int): String = when {
    // Zero or negative gives an empty string, which callers check with isEmpty to leave the
    // duration out.
    sec <= 0 -> ""
    sec < 60 -> "${sec}″"
    // Seconds are not zero-padded: 65 gives "1′ 5″" and 192 gives "3′ 12″". For an hour or more
    // the seconds are dropped, so 3900 gives "1 ώ 5′".
    sec < 3600 -> "${sec / 60}′ ${sec % 60}″"
    else -> "${sec / 3600} ώ ${(sec % 3600) / 60}′"
}

@Composable
private fun CallRow(
    e: CallLog.Entry, onCall: () -> Unit, onOpen: () -> Unit, onLong: () -> Unit,
) {
    val name = Hellas.name(e.number)
    // missed also covers DECLINED and sets only the icon tint; the red name at 203 is for MISSED
    // alone.
    val missed = e.kind == CallLog.Kind.MISSED || e.kind == CallLog.Kind.DECLINED
    val icon = when (e.kind) {
        CallLog.Kind.OUTGOING -> Icons.AutoMirrored.Rounded.CallMade
        CallLog.Kind.INCOMING -> Icons.AutoMirrored.Rounded.CallReceived
        CallLog.Kind.MISSED -> Icons.AutoMirrored.Rounded.CallMissed
        CallLog.Kind.DECLINED -> Icons.Rounded.CallEnd
    }
    // Το tile ανοίγει τη συνομιλία, το κουμπί στα δεξιά ξεκινά κλήση, το long-press
    // προτείνει διαγραφή. Η περιγραφή προσβασιμότητας λέει: ποιος, τύπος, πότε, διάρκεια.
    val kindLabel = callKindLabel(e)
    val day = dayLabel(e.ts); val time = chatTimeLabel(e.ts)
    // An empty dur leaves the duration clause out of tileDesc.
    val dur = callDurationLabel(e.seconds)
    val tileDesc = name + ", " + kindLabel + ", " + day + " " + time +
        (if (dur.isEmpty()) "" else ", διάρκεια $dur")
    // Tap opens the chat and long-press asks to delete. Both carry accessibility labels, and the
    // row's contentDescription is tileDesc.
    Row(
        Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClickLabel = "Άνοιγμα συνομιλίας",
                onLongClickLabel = "Διαγραφή από το ιστορικό",
                onLongClick = onLong,
                onClick = onOpen,
            )
            .semantics(mergeDescendants = false) { contentDescription = tileDesc }
            .padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // take(2) gives the first two characters of the name, or fewer if the name is shorter.
        Avatar(monogram = name.take(2), color = 0L, onColor = 0L, size = 50.dp, id = e.number)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold,
                color = if (e.kind == CallLog.Kind.MISSED) hellasColors.danger else hellasColors.textPrimary,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    icon, contentDescription = null, Modifier.size(15.dp),
                    tint = if (missed) hellasColors.danger else hellasColors.success,
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    buildString {
                        // The subtitle shows only the time, because the day comes from the group
                        // header above the row.
                        append(chatTimeLabel(e.ts)); append(" · "); append(if (e.video) "Βίντεο" else "Φωνή")
                        if (dur.isNotEmpty()) { append(" · "); append(dur) }
                    },
                    color = hellasColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                )
            }
        }
        // The trailing button redials with the same media type as the logged call, and its
        // description names the contact.
        IconButton(onClick = onCall) {
            Icon(
                if (e.video) Icons.Rounded.Videocam else Icons.Rounded.Call,
                tint = hellasColors.accent,
                contentDescription = (if (e.video) "Βιντεοκλήση σε " else "Κλήση σε ") + name,
            )
        }
    }
}
