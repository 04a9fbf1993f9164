/*
 * Draws the conversation list from the Hellas state flows and sends every action on it through
 * Hellas calls. ChatListScreen holds the screen's local flags, and each dialog is shown while its
 * flag or target conversation is set; clearing it hides the dialog. The long-press menu acts
 * directly for reordering, pinning, muting and screenshot protection, but for clearing, removal
 * and the timer it only records the conversation and closes, leaving the work to a later dialog.
 * ConversationRow renders one entry, NewChatDialog resolves a typed number through
 * Hellas.api.lookup before a chat opens, and MyQrDialog shows the user's own number as a QR code.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import gr.peldero.hellas.data.ContactQr
import gr.peldero.hellas.data.Conversation
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.ui.components.QrImage
import gr.peldero.hellas.ui.theme.hellasColors
import kotlinx.coroutines.launch
import gr.peldero.hellas.ui.screens.ComposableSingletonsChatListScreen as S

/** "Συνομιλίες": the conversation list, its long-press menu, the starred messages, new chat and my QR. */
@Composable
fun ChatListScreen(
    onOpenChat: (number: String, name: String) -> Unit,
    onOpenSettings: () -> Unit,
    onScanQR: () -> Unit,
) {
    val c = hellasColors
    // session and conversations are read here, so a change in either recomposes the whole screen.
    val session by Hellas.session.collectAsState()
    val conversations by Hellas.conversations.collectAsState()
    // online, presence and typing stay as State objects and are handed on unread, so this function
    // never reads their values itself.
    val serverOnline = Hellas.online.collectAsState()
    val presence = Hellas.presence.collectAsState()
    val typingMap = Hellas.typing.collectAsState()
    // menuFor and showStarred are plain MutableState rather than delegated, because they are
    // passed as holders to ConversationRowItem and MessageRowItem; menuFor holds the conversation
    // whose menu is open.
    val menuFor = remember { mutableStateOf<Conversation?>(null) }
    val showStarred = remember { mutableStateOf(false) }
    var showNewChat by remember { mutableStateOf(false) }
    var showMyQr by remember { mutableStateOf(false) }
    // Conversations waiting for the user to confirm removal or clearing; a non-null value shows
    // the matching dialog.
    var pendingRemove by remember { mutableStateOf<Conversation?>(null) }
    var pendingClear by remember { mutableStateOf<Conversation?>(null) }
    // Peer whose disappearing-message timer dialog is open, or null when it is closed.
    var timerFor by remember { mutableStateOf<String?>(null) }

    // Box stacks its children, so the floating button drawn after the Column overlays the list in
    // the bottom-end corner.
    Box(Modifier.fillMaxSize().background(c.background)) {
        Column(Modifier.fillMaxSize()) {
            Header(
                title = "Συνομιλίες",
                actions = {
                    IconAction(Icons.Rounded.QrCodeScanner, "Σάρωση QR", onScanQR)
                    IconAction(Icons.Rounded.QrCode2, "Ο κωδικός QR μου") { showMyQr = true }
                    IconAction(Icons.Rounded.Star, "Σημαντικά μηνύματα") { showStarred.value = true }
                    IconAction(Icons.Rounded.Settings, "Ρυθμίσεις", onOpenSettings)
                },
            )
            // The item content is built once per composition from the same states and then invoked
            // for each index inside items.
            val row = ConversationRowItem(conversations, onOpenChat, serverOnline, presence, typingMap, menuFor)
            // The 88dp of bottom padding lets the last row scroll clear of the floating button.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 88.dp)) {
                // Items are keyed by peer, so each peer must appear only once in conversations,
                // and a row keeps its identity when Hellas.move reorders the list.
                items(
                    conversations.size,
                    key = { conversations[it].peer },
                    contentType = ConversationTypeAt(ConversationNullKey, conversations),
                ) { row(this, it, currentComposer, 0) }
            }
        }
        ExtendedFloatingActionButton(
            text = S.newChatFabText,
            icon = S.newChatFabIcon,
            onClick = { showNewChat = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            containerColor = c.accent,
            contentColor = c.onAccent,
        )
    }

    // The menu is shown while menuFor holds a conversation, and every action ends with close,
    // which resets menuFor.
    menuFor.value?.let { cv ->
        val close = { menuFor.value = null }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton(onClick = close, content = S.menuCloseLabel) },
            title = { Text(cv.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Row {
                        // Up passes -1 and down passes +1; closing the menu means a later long
                        // press shows the new order.
                        TextButton(onClick = { Hellas.move(cv.peer, -1); close() }, content = S.moveUpLabel)
                        TextButton(onClick = { Hellas.move(cv.peer, 1); close() }, content = S.moveDownLabel)
                    }
                    MenuItem(if (cv.pinned) "📌 Ξεκαρφίτσωμα" else "📌 Καρφίτσωμα") { Hellas.setPinned(cv.peer, !cv.pinned); close() }
                    MenuItem(if (cv.muted) "🔔 Κατάργηση σίγασης" else "🔕 Σίγαση") { Hellas.setMuted(cv.peer, !cv.muted); close() }
                    // Only records the peer; the timer dialog further down appears once this menu
                    // has closed.
                    MenuItem("⏱ Μηνύματα που εξαφανίζονται") { timerFor = cv.peer; close() }
                    // isSecure is read once while the menu stays open for this conversation;
                    // toggling closes the menu, so the label never outlives the change.
                    val secure = remember(cv) { Hellas.isSecure(cv.peer) }
                    MenuItem(if (secure) "🔓 Χωρίς προστασία από στιγμιότυπα" else "🔒 Προστασία από στιγμιότυπα") {
                        Hellas.setSecure(cv.peer, !secure); close()
                    }
                    // Clearing and removal only record the conversation here; nothing is deleted
                    // until the confirmation dialog below is accepted.
                    MenuItem("🧹 Εκκαθάριση συνομιλίας") { pendingClear = cv; close() }
                    MenuItem("🗑 Αφαίρεση από τη λίστα", c.danger) { pendingRemove = cv; close() }
                }
            },
        )
    }
    // Confirming removes the conversation and its messages from this device, while dismissing or
    // cancelling only resets pendingRemove.
    pendingRemove?.let { cv ->
        AlertDialog(
            onDismissRequest = { pendingRemove = null },
            confirmButton = {
                TextButton(onClick = { Hellas.removeConversation(cv.peer); pendingRemove = null }) {
                    Text("Αφαίρεση", color = c.danger)
                }
            },
            dismissButton = { TextButton(onClick = { pendingRemove = null }, content = S.removeCancelLabel) },
            title = S.removeTitle,
            text = { Text("Η συνομιλία με ${cv.name} και τα μηνύματά της φεύγουν από αυτή τη συσκευή.") },
        )
    }
    // Unlike removal, clearing deletes the messages but keeps the entry in the list, as the dialog
    // text says.
    pendingClear?.let { cv ->
        AlertDialog(
            onDismissRequest = { pendingClear = null },
            confirmButton = {
                TextButton(onClick = { Hellas.clearConversation(cv.peer); pendingClear = null }) {
                    Text("Εκκαθάριση", color = c.danger)
                }
            },
            dismissButton = { TextButton(onClick = { pendingClear = null }, content = S.clearCancelLabel) },
            title = S.clearTitle,
            text = { Text("Τα μηνύματα με ${cv.name} σβήνονται από αυτή τη συσκευή· η συνομιλία μένει στη λίστα.") },
        )
    }
    // Dismissing resets timerFor, which removes the dialog from composition.
    timerFor?.let { TimerDialog(it, onDismiss = { timerFor = null }) }
    if (showStarred.value) {
        // Starred messages are fetched once when the dialog enters composition; closing and
        // reopening it fetches them again.
        val starred = remember { Hellas.starred() }
        AlertDialog(
            onDismissRequest = { showStarred.value = false },
            confirmButton = { TextButton(onClick = { showStarred.value = false }, content = S.starredCloseLabel) },
            title = S.starredTitle,
            text = {
                if (starred.isEmpty()) {
                    Text("Κανένα σημαντικό μήνυμα ακόμη.", color = c.textSecondary)
                } else {
                    val row = MessageRowItem(starred, onOpenChat, c, showStarred)
                    // Capped at 420dp so that a long starred list scrolls inside the dialog
                    // instead of growing past it.
                    LazyColumn(Modifier.heightIn(max = 420.dp)) {
                        items(
                            starred.size,
                            key = { starred[it].mid },
                            contentType = MessageTypeAt(MessageNullKey, starred),
                        ) { row(this, it, currentComposer, 0) }
                    }
                }
            },
        )
    }
    if (showNewChat) {
        // Starting a chat closes the dialog, opens the conversation in Hellas and then navigates,
        // in that order.
        NewChatDialog(
            onDismiss = { showNewChat = false },
            onStart = { number, name -> showNewChat = false; Hellas.openConversation(number, name); onOpenChat(number, name) },
        )
    }
    // Without a session the dialog still opens, with an empty number passed instead of null.
    if (showMyQr) MyQrDialog(session?.number.orEmpty(), onDismiss = { showMyQr = false })
}

@Composable
private fun MenuItem(text: String, color: androidx.compose.ui.graphics.Color = hellasColors.textPrimary, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(text, color = color, modifier = Modifier.fillMaxWidth())
    }
}

/** One conversation: avatar with presence ring, name, preview (or typing / draft), time, unread badge. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ConversationRow(cv: Conversation, online: Boolean, isTyping: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    val c = hellasColors
    Row(
        Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RingAvatar(
            name = cv.name, number = cv.peer,
            presence = when {
                isTyping -> PresenceRing.Typing
                online -> PresenceRing.Online
                else -> PresenceRing.Offline
            },
            size = 52.dp,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name takes the remaining width and is ellipsized, so the pin and mute icons
                // and the time stay visible.
                Text(
                    cv.name, color = c.textPrimary, fontWeight = FontWeight.SemiBold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.weight(1f),
                )
                if (cv.pinned) Icon(Icons.Rounded.PushPin, "Καρφιτσωμένη", Modifier.size(14.dp), tint = c.textSecondary)
                if (cv.muted) Icon(Icons.Rounded.NotificationsOff, "Σε σίγαση", Modifier.size(14.dp), tint = c.textSecondary)
                // There is no time without a last message, and the time turns accent while any
                // messages are unread.
                cv.last?.let {
                    Text(" " + listTimeLabel(it.ts), color = if (cv.unread > 0) c.accent else c.textSecondary, fontSize = 12.sp)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Second-line precedence: typing, then a non-blank draft in the danger color, then
                // the last message's preview, otherwise an empty line.
                val (line, lineColor) = when {
                    isTyping -> "πληκτρολογεί…" to c.accent
                    cv.draft.isNotBlank() -> "Πρόχειρο: ${cv.draft}" to c.danger
                    else -> cv.last?.let { previewText(it) }.orEmpty() to c.textSecondary
                }
                Text(
                    line, color = lineColor, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f),
                )
                // The badge appears for any unread count above zero and is grey for muted
                // conversations, accent otherwise.
                if (cv.unread > 0) {
                    Text(
                        cv.unread.toString(), color = c.onAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 8.dp).clip(CircleShape)
                            .background(if (cv.muted) c.textSecondary else c.accent)
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                    )
                }
            }
        }
    }
}

/** "Νέα συνομιλία": a number, looked up in the directory for its name. */
@Composable
fun NewChatDialog(onDismiss: () -> Unit, onStart: (number: String, name: String) -> Unit) {
    // The lookup runs in this dialog's composition scope, so it is cancelled if the dialog leaves
    // composition.
    val scope = rememberCoroutineScope()
    var number by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // n is the trimmed input, and Open needs 1 to 8 digits with no lookup running: " 4821 " passes
    // as "4821", while "123456789" has nine digits and does not.
    val n = number.trim()
    AlertDialog(
        onDismissRequest = onDismiss,
        dismissButton = { TextButton(onClick = onDismiss, content = S.newChatCancelLabel) },
        confirmButton = {
            TextButton(
                enabled = !busy && n.length in 1..8 && n.all { it.isDigit() },
                onClick = {
                    busy = true; error = null
                    scope.launch {
                        // On success, blank fields in the result fall back to the typed number, so
                        // an empty name opens a chat titled "4821"; failure shows errText, and
                        // busy is reset in either case.
                        runCatching { Hellas.api.lookup(n) }
                            .onSuccess { onStart(it.number.ifBlank { n }, it.name.ifBlank { n }) }
                            .onFailure { error = it.errText() }
                        busy = false
                    }
                },
                content = S.openLabel,
            )
        },
        title = S.newChatTitle,
        text = {
            Column {
                // Editing the number clears any earlier lookup error.
                OutlinedTextField(
                    number, { number = it; error = null }, label = S.numberLabel, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                error?.let { Text(it, color = hellasColors.danger, fontSize = 13.sp) }
            }
        },
        shape = RoundedCornerShape(24.dp),
    )
}

/** Our contact code as a QR, for another phone to scan. */
@Composable
fun MyQrDialog(number: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = S.myQrTitle,
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The QR encodes ContactQr.link of the number rather than the bare number, while
                // the caption below shows the number itself.
                QrImage(ContactQr.link(number), size = 220.dp)
                Text("SEE2P ID $number", color = hellasColors.textSecondary, modifier = Modifier.padding(top = 8.dp))
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = S.myQrCloseLabel) },
    )
}
