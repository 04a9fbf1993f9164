/*
 * Builds the contact list by merging numbers from the directory fetched through Hellas.api with
 * the peers of existing conversations, then filters, deduplicates and sorts them. The list sits
 * below a card holding the user's own ID, with QR, copy, share and invite actions. The contact
 * list is recomputed whenever a Hellas flow (session, conversations, presence, online), the
 * fetched directory or the search text changes. ContactListItem binds each row's callbacks to its
 * number before ContactRow draws it. The QR, invite and new-chat dialogs are drawn after the
 * column, driven by boolean flags.
 */
package gr.peldero.hellas.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Contacts
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import gr.peldero.hellas.data.ContactQr
import gr.peldero.hellas.data.Conversation
import gr.peldero.hellas.net.DirEntry
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.ui.components.ErrorBanner
import gr.peldero.hellas.ui.components.Avatar
import gr.peldero.hellas.ui.components.EmptyState
import gr.peldero.hellas.ui.components.SearchField
import gr.peldero.hellas.ui.components.seeBrush
import gr.peldero.hellas.ui.theme.hellasColors

/** "Επαφές" = the contact list: every number from the directory and the conversations, with an
 *  online indicator. Tapping a row opens the conversation; call/video buttons place a call
 *  straight from the list. */
@Composable
fun ContactsScreen(
    onOpenChat: (number: String, name: String) -> Unit,
    onCall: (number: String, video: Boolean) -> Unit,
    onScanQR: () -> Unit,
) {
    val c = hellasColors
    val context = LocalContext.current
    val session by Hellas.session.collectAsState()
    val conversations by Hellas.conversations.collectAsState()
    val presence by Hellas.presence.collectAsState()
    val online by Hellas.online.collectAsState()
    // Empty while there is no session. It is compared against every contact key so the user never
    // appears in their own list.
    val myNumber = session?.number.orEmpty()

    // null means "still loading", which is kept apart from an empty list so the spinner branch
    // below can tell the two cases apart.
    var directory by remember { mutableStateOf<List<DirEntry>?>(null) }
    var dirError by remember { mutableStateOf<String?>(null) }
    var retry by remember { mutableIntStateOf(0) }
    // Keyed on retry, so each increment from the error banner reruns the fetch. dirError is
    // cleared first so the banner disappears during the new attempt. On failure an earlier
    // successful list is kept; directory becomes empty only if nothing was ever loaded, which
    // stops the spinner.
    LaunchedEffect(retry) {
        dirError = null
        runCatching { Hellas.api.directory() }
            .onSuccess { directory = it }
            .onFailure { dirError = it.errText(); if (directory == null) directory = emptyList() }
    }

    var search by remember { mutableStateOf("") }
    var showMyQr by remember { mutableStateOf(false) }
    var showNewChat by remember { mutableStateOf(false) }
    var showInvite by remember { mutableStateOf(false) }
    // Once set, it adds the "copied" suffix to the ID line in the card.
    var copiedId by remember { mutableStateOf(false) }

    val contacts = remember(directory, conversations, presence, online, search, myNumber) {
        // Keys are numbers, so each number appears once. Conversations are written after the
        // directory, so their name wins even when blank. For example, directory "123"→"Nikos" plus
        // conversation "123"→"" leaves "", which the ifBlank below shows as "123".
        val names = linkedMapOf<String, String>()
        directory.orEmpty().forEach { names[it.number] = it.name }
        conversations.forEach { names[it.peer] = it.name }
        // The name matches case-insensitively, the number only as a plain substring. With q =
        // "nik", "Nikos" matches, and with q = "12", number "3123" matches.
        val q = search.trim()
        // Drops blank numbers and the user's own number before items are built.
        names.filterKeys { it.isNotBlank() && it != myNumber }
            .map { (number, name) ->
                ContactItem(
                    number = number,
                    name = name.ifBlank { number },
                    // Online if the status map says so, or if any presence entry is known.
                    online = online[number] == true || presence[number]?.isNotEmpty() == true,
                )
            }
            .filter { q.isEmpty() || it.name.contains(q, true) || it.number.contains(q) }
            .sortedWith(compareByDescending<ContactItem> { it.online }.thenBy { it.name.lowercase() })
    }

    Column(Modifier.fillMaxSize().background(c.background)) {
        Header(
            title = "Επαφές",
            actions = {
                IconAction(Icons.Rounded.QrCodeScanner, "Σάρωση QR επαφής", onScanQR)
                IconAction(Icons.Rounded.PersonAdd, "Προσθήκη επαφής") { showNewChat = true }
            },
        )

        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 16.dp),
        ) {
            // The identity card is always the first list item, whatever the loading or search
            // state.
            item {
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(seeBrush(0.16f))
                        .background(c.surfaceAlt.copy(alpha = 0.55f))
                        .padding(16.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Avatar text is the first two characters of the display name, or of the
                        // number when the name is blank.
                        Avatar(session?.displayName.orEmpty().ifBlank { myNumber }.take(2), 0L, 0L, 52.dp, myNumber)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                session?.displayName.orEmpty().ifBlank { "Εγώ" },
                                color = c.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                "SEE2P ID " + myNumber + if (copiedId) " · αντιγράφηκε" else "",
                                color = c.textSecondary, style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        IdAction(Icons.Rounded.QrCode2, "QR", Modifier.weight(1f)) { showMyQr = true }
                        IdAction(Icons.Rounded.ContentCopy, "Αντιγραφή", Modifier.weight(1f)) {
                            // The plain number is copied; the flag only changes the label text.
                            copyToClipboard(context, "SEE2P ID", myNumber)
                            copiedId = true
                        }
                        IdAction(Icons.Rounded.Share, "Κοινοποίηση", Modifier.weight(1f)) {
                            // Shares a text invitation that embeds both the raw ID and the link
                            // produced by ContactQr for that number.
                            val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(
                                    Intent.EXTRA_TEXT,
                                    "Μίλα μαζί μου στο SEE2P (ID $myNumber): ${ContactQr.link(myNumber)}",
                                )
                            // runCatching drops any exception from startActivity, so a failed
                            // chooser launch leaves the screen unchanged.
                            runCatching { context.startActivity(Intent.createChooser(intent, "Κοινοποίηση SEE2P ID")) }
                        }
                    }
                    TextButton(onClick = { showInvite = true }, modifier = Modifier.fillMaxWidth()) {
                        Text("Πρόσκληση φίλου")
                    }
                }
            }

            item { SearchField(search, { search = it }, "Αναζήτηση επαφών") }

            // The banner and its retry button appear only after a failed fetch and stay until the
            // next attempt clears dirError.
            dirError?.let { err ->
                item {
                    Column(Modifier.padding(horizontal = 16.dp)) {
                        ErrorBanner("Ο κατάλογος δεν φορτώθηκε: $err")
                        TextButton(onClick = { retry++ }) {
                            Text("Επανάληψη")
                        }
                    }
                }
            }

            when {
                // Never claim "no contacts" while the directory is still in flight.
                directory == null -> item {
                    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = c.accent,
                            modifier = Modifier.size(28.dp))
                    }
                }
                // search.isBlank() is used here, so a query of only spaces counts as no search and
                // shows the onboarding state.
                contacts.isEmpty() && search.isBlank() -> item {
                    EmptyState(
                        Icons.Rounded.Contacts,
                        "Καμία επαφή ακόμη",
                        "Προσθέστε επαφή με τον αριθμό της, σκανάρετε τον κωδικό QR της ή στείλτε πρόσκληση.",
                        actionLabel = "Προσθήκη επαφής",
                        onAction = { showNewChat = true },
                        action2Label = "Πρόσκληση φίλου",
                        onAction2 = { showInvite = true },
                    )
                }
                contacts.isEmpty() -> item {
                    Text(
                        "Δεν βρέθηκε επαφή για «${search.trim()}»",
                        modifier = Modifier.padding(24.dp), color = c.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                else -> {
                    item {
                        // Counted from the already filtered list, so the header reflects the
                        // current search.
                        val onlineContacts = contacts.count { it.online }
                        Text(
                            "$onlineContacts σε σύνδεση · ${contacts.size} επαφές",
                            modifier = Modifier.padding(start = 20.dp, top = 10.dp, bottom = 4.dp),
                            color = c.textSecondary, style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    // Row keys are the numbers, which are unique because they came from the map's
                    // keys. This lets the LazyColumn keep row state when sorting moves items.
                    items(contacts.size, key = { contacts[it].number }) { index ->
                        ContactListItem(contacts, index, onOpenChat, onCall)
                    }
                }
            }
        }
    }

    // The dialogs sit outside the Column and open or close only by flipping their flags.
    if (showMyQr) MyQrDialog(myNumber, onDismiss = { showMyQr = false })
    if (showInvite) InviteUserDialog(onDismiss = { showInvite = false })
    if (showNewChat) {
        // On start, the dialog is closed first, then Hellas.openConversation registers the
        // conversation before onOpenChat navigates to it.
        NewChatDialog(
            onDismiss = { showNewChat = false },
            onStart = { number, name -> showNewChat = false; Hellas.openConversation(number, name); onOpenChat(number, name) },
        )
    }
}

@Composable
private fun IdAction(icon: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) {
    val c = hellasColors
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(c.surface.copy(0.7f))
            .clickable(onClick = onClick).padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = c.textPrimary)
        Spacer(Modifier.height(4.dp))
        Text(label, color = c.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Wraps each row's callbacks in lambdas remembered against the callback and the item. ContactRow
 * then receives number-bound callbacks that change only when one of those keys changes.
 */
@Composable
private fun LazyItemScope.ContactListItem(
    items: List<ContactItem>,
    index: Int,
    onOpen: (String, String) -> Unit,
    onCall: (String, Boolean) -> Unit
) {
    val item = items[index]
    val open = remember(onOpen, item) { { onOpen(item.number, item.name) } }
    val call = remember(onCall, item) { { video: Boolean -> onCall(item.number, video) } }
    ContactRow(item, open, call)
}

/**
 * Draws one contact. Tapping the row calls onOpen, and the two icon buttons call onCall with false
 * for voice and true for video.
 */
@Composable
private fun ContactRow(contact: ContactItem, onOpen: () -> Unit, onCall: (video: Boolean) -> Unit) {
    val c = hellasColors
    Row(
        Modifier.fillMaxWidth().clickable(
            onClickLabel = "Άνοιγμα συνομιλίας", onClick = onOpen,
        ).padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The boolean online flag is mapped onto the two PresenceRing values for the avatar ring.
        RingAvatar(
            name = contact.name, number = contact.number,
            presence = if (contact.online) PresenceRing.Online else PresenceRing.Offline,
            size = 50.dp,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                contact.name, color = c.textPrimary, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The status text and its colour both follow the same online flag, success colour for
            // online and secondary colour otherwise.
            Text(
                contact.number + " · " + if (contact.online) "Σε σύνδεση" else "Εκτός σύνδεσης",
                color = if (contact.online) c.success else c.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Each button's content description includes the contact's name, so screen readers can
        // tell the calls on different rows apart.
        IconButton(onClick = { onCall(false) }) {
            Icon(Icons.Rounded.Call, "Κλήση σε ${contact.name}", tint = c.accent)
        }
        IconButton(onClick = { onCall(true) }) {
            Icon(Icons.Rounded.Videocam, "Βιντεοκλήση σε ${contact.name}", tint = c.accent)
        }
    }
}
