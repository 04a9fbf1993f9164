/*
 * Shows one conversation with a number: a header with presence, typing and a call menu, a
 * searchable message list, a reply or edit banner, and a composer that sends text or records voice
 * on a held press. Messages, conversations, presence, typing, changed keys and wallpaper are
 * collected from Hellas and UiPrefs as Compose state, so any change recomposes the screen. Every
 * user action goes back out through a Hellas call. Dialog targets such as the message picked for
 * the menu and the rename, forward and delete targets live in remembered state, and each shows its
 * dialog after the main layout while non-null. Effects tie the screen to the window and lifecycle:
 * the secure flag, marking read on resume and saving the draft on dispose.
 */
package gr.peldero.hellas.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import gr.peldero.hellas.data.ChatMsg
import gr.peldero.hellas.data.MsgState
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.ui.UiPrefs
import gr.peldero.hellas.ui.components.Avatar
import gr.peldero.hellas.ui.components.SearchField
import gr.peldero.hellas.ui.components.presenceText
import gr.peldero.hellas.ui.theme.hellasColors

/**
 * The fixed reaction choices in the message menu; a tap toggles the current user's reaction,
 * stored under the "me" key of react.
 */
private val REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/** Η συνομιλία με έναν αριθμό: μηνύματα, σύνταξη, συνημμένα, φωνητικά και οι ενέργειες ανά μήνυμα. */
@Composable
fun NumberChatScreen(
    number: String,
    username: String,
    onBack: () -> Unit,
    onStartCall: (video: Boolean) -> Unit,
    onVerifyIdentity: () -> Unit,
) {
    val c = hellasColors
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val all by Hellas.messages(number).collectAsState()
    val convs by Hellas.conversations.collectAsState()
    val online by Hellas.online.collectAsState()
    val typingMap by Hellas.typing.collectAsState()
    val keyChanged by Hellas.sessions.keyChanged.collectAsState()
    val wallpaper by UiPrefs.wallpaper.collectAsState()
    // While the number is in keyChanged, the warning bar shows, Reply is hidden, and the flag is
    // passed to the row renderer and the hold gesture.
    val blocked = number in keyChanged
    // Uses the conversation's name unless it is missing or equals the raw number, then falls back
    // to the username parameter; a conversation named exactly as its number shows username
    // instead.
    val name = convs.firstOrNull { it.peer == number }?.name?.takeIf { it != number } ?: username

    // Kept as MutableState objects because they are passed whole to NumberChatItem, which can read
    // and set them.
    val searching = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val menuFor = remember { mutableStateOf<ChatMsg?>(null) }
    val replyTo = remember { mutableStateOf<ChatMsg?>(null) }
    val editing = remember { mutableStateOf<ChatMsg?>(null) }
    // Keyed on number, so opening another conversation starts from that number's saved draft.
    var text by remember(number) { mutableStateOf(Hellas.draft(number)) }
    // Time in milliseconds of the last typing=true signal; 0 means none since the last send.
    var typingSent by remember { mutableLongStateOf(0L) }
    var attach by remember { mutableStateOf(false) }
    var card by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<String?>(null) }
    var callMenu by remember { mutableStateOf(false) }
    var forwarding by remember { mutableStateOf<ChatMsg?>(null) }
    var deleting by remember { mutableStateOf<ChatMsg?>(null) }

    // Προστασία οθόνης ανά συνομιλία.
    val secure = remember(number) { Hellas.isSecure(number) }
    // Walks the ContextWrapper chain to the hosting Activity, which owns the window that receives
    // the secure flag.
    val activity = remember(ctx) { ctx.activity() }
    // The flag is added only when secure is true. The value returned by SecureWindowDisposable
    // serves as this effect's dispose step, which runs when secure changes or the screen leaves.
    DisposableEffect(secure) {
        if (secure) activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        SecureWindowDisposable(secure, activity)
    }
    // Διαβάστηκαν όσο η οθόνη είναι μπροστά.
    val owner = LocalLifecycleOwner.current
    // Keyed on number too, so switching conversations swaps the observer. A newly added lifecycle
    // observer receives the events up to the current state, so an already resumed screen marks the
    // chat read at once.
    DisposableEffect(owner, number) {
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) Hellas.markRead(number) }
        owner.lifecycle.addObserver(obs)
        LifecycleObserverDisposable(owner, obs)
    }
    // Runs whenever the last message changes. It marks read only when that message came from the
    // peer and the screen is resumed, so messages arriving in the background stay unread.
    LaunchedEffect(all.lastOrNull()?.mid) {
        if (all.lastOrNull()?.mine == false && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) Hellas.markRead(number)
    }
    // Το πρόχειρο μένει για την επόμενη φορά.
    val draftNow by rememberUpdatedState(if (editing.value == null) text else "")
    // onDispose reads draftNow through rememberUpdatedState, so it sees the latest text, not the
    // text from when the effect started. During an edit draftNow is empty, so leaving then clears
    // any stored draft instead of saving the edit text. An unchanged draft is not written again.
    DisposableEffect(number) { onDispose { if (draftNow != Hellas.draft(number)) Hellas.setDraft(number, draftNow) } }

    val q = query.value.trim()
    // Case-insensitive substring match on body. A blank query shows every message even in search
    // mode; "  " trims to empty, so nothing is filtered.
    val items = if (searching.value && q.isNotEmpty()) all.filter { it.body.contains(q, ignoreCase = true) } else all
    val listState = rememberLazyListState()
    // Jumps to the end whenever the last shown message changes, which covers new messages and a
    // changed search filter.
    LaunchedEffect(items.lastOrNull()?.mid) { if (items.isNotEmpty()) listState.scrollToItem(items.size - 1) }

    fun send() {
        val t = text.trim()
        // An empty or whitespace-only composer sends nothing and keeps any reply or edit open.
        if (t.isEmpty()) return
        val e = editing.value
        // An open edit takes precedence: it rewrites that message, and replyTo is used only for a
        // new message.
        if (e != null) Hellas.edit(number, e.mid, t) else Hellas.sendText(number, t, replyTo.value?.mid)
        text = ""; replyTo.value = null; editing.value = null
        // Clears the stored draft so the sent text does not come back when the chat is reopened.
        if (Hellas.draft(number).isNotEmpty()) Hellas.setDraft(number, "")
        Hellas.sendTyping(number, false)
        // Resetting to 0 lets the very next keystroke send a fresh typing signal.
        typingSent = 0L
    }

    Box(Modifier.fillMaxSize().background(c.background)) {
        // The wallpaper preference is an index into WALLPAPERS; an out-of-range index draws
        // nothing, otherwise the pair's second element fills the screen above c.background.
        UiPrefs.WALLPAPERS.getOrNull(wallpaper)?.second?.let { Box(Modifier.fillMaxSize().background(it)) }
        // imePadding keeps the composer above the keyboard while the message list shrinks.
        Column(Modifier.fillMaxSize().imePadding()) {
            // Κεφαλίδα: πίσω, επαφή (κάρτα), αναζήτηση, κλήση.
            Row(Modifier.fillMaxWidth().statusBarsPadding().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Πίσω", tint = c.textPrimary) }
                Row(Modifier.weight(1f).clickable { card = true }, verticalAlignment = Alignment.CenterVertically) {
                    Avatar(name.take(2), size = 38.dp, id = number)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(name, color = c.textPrimary, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The typing map holds an expiry time in milliseconds; "typing" shows
                        // while it is still in the future, checked whenever the screen recomposes.
                        val typing = (typingMap[number] ?: 0L) > System.currentTimeMillis()
                        Text(if (typing) "πληκτρολογεί…" else presenceText(online[number] == true), color = c.textSecondary, fontSize = 12.sp)
                    }
                }
                // Toggling search clears the query both when opening and when closing it.
                IconAction(Icons.Rounded.Search, "Αναζήτηση") { searching.value = !searching.value; query.value = "" }
                Box {
                    IconAction(Icons.Rounded.Call, "Κλήση") { callMenu = true }
                    DropdownMenu(expanded = callMenu, onDismissRequest = { callMenu = false }) {
                        // onStartCall(false) starts a voice call and the next item passes true for
                        // video.
                        DropdownMenuItem(text = voiceCallLabel, leadingIcon = callIcon, onClick = { callMenu = false; onStartCall(false) })
                        DropdownMenuItem(text = videoCallLabel, leadingIcon = videocamIcon, onClick = { callMenu = false; onStartCall(true) })
                    }
                }
            }
            if (searching.value) Box(Modifier.padding(horizontal = 12.dp)) { SearchField(query.value, { query.value = it }, "Αναζήτηση στη συνομιλία") }
            if (blocked) {
                Row(Modifier.fillMaxWidth().background(c.warning.copy(alpha = 0.18f)).padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("⚠️ Ο αριθμός ασφαλείας του/της $name άλλαξε. Ελέγξτε τον πριν συνεχίσετε.", color = c.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = onVerifyIdentity) { Text("Έλεγχος", color = c.accent) }
                }
            }

            val row = NumberChatItem(items, items, name, blocked, number, c, all, searching, query, menuFor, replyTo, editing)
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)) {
                // Keys are message mids, so rows keep their state across inserts and filtering;
                // mids must be unique within items, because LazyColumn rejects duplicate keys.
                items(items.size, key = { items[it].mid }, contentType = ItemTypeMapper(items)) {
                    row(this, it, currentComposer, 0)
                }
            }

            // Απάντηση ή διόρθωση σε εξέλιξη.
            val r = replyTo.value
            val e = editing.value
            if (r != null || e != null) {
                Row(Modifier.fillMaxWidth().background(c.surfaceAlt).padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Edit wins over reply. r!! is reached only when e is null, and the
                        // surrounding check then guarantees r is set.
                        Text(if (e != null) "✏️ Διόρθωση μηνύματος" else "Απάντηση σε " + (if (r!!.mine) "εσάς" else name), color = c.accent, fontSize = 12.sp)
                        Text(previewText(e ?: r), color = c.textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Typed text is cleared only when an edit is cancelled, because that text came
                    // from the message; cancelling a reply keeps what was typed.
                    IconButton(onClick = { if (e != null) text = ""; replyTo.value = null; editing.value = null }) { Icon(Icons.Rounded.Close, "Κλείσιμο", tint = c.textSecondary) }
                }
            }

            // Σύνταξη: συνημμένο, κείμενο, αποστολή ή φωνητικό με παρατεταμένο πάτημα.
            val recording = remember { mutableStateOf(false) }
            // Both flags are handed to HoldGestureHandler, and their values switch the composer
            // between the text field, the recording label and the release-to-cancel label.
            val cancelArmed = remember { mutableStateOf(false) }
            // The recorder lives as long as this composition, and the result of
            // HoldRecorderDisposer is the dispose step that runs when the screen leaves.
            val holder = remember { HoldRecorder(ctx) }
            DisposableEffect(holder) { HoldRecorderDisposer(holder) }
            // The permission result is ignored here; the launcher is only passed on to the gesture
            // handler.
            val micPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
            // The cancel distance converted to pixels for the gesture handler; at density 2.0 it
            // is 192 px.
            val cancelPx = with(LocalDensity.current) { 96.dp.toPx() }
            Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { attach = true }) { Icon(Icons.Rounded.AttachFile, "Επισύναψη", tint = c.textSecondary) }
                if (recording.value) {
                    Text(
                        if (cancelArmed.value) "Αφήστε για ακύρωση" else "🎙️ Ηχογράφηση… ← σύρετε για ακύρωση",
                        color = if (cancelArmed.value) c.danger else c.textPrimary, modifier = Modifier.weight(1f).padding(12.dp),
                    )
                } else {
                    // Typing=true is sent at most once per 4 seconds: keystrokes at 0 s, 1 s and 5
                    // s send at 0 s and 5 s. Clearing the field sends nothing.
                    TextField(
                        value = text,
                        onValueChange = {
                            text = it
                            val now = System.currentTimeMillis()
                            if (it.isNotEmpty() && now - typingSent > 4_000) { typingSent = now; Hellas.sendTyping(number, true) }
                        },
                        placeholder = { Text("Μήνυμα") },
                        modifier = Modifier.weight(1f).heightIn(max = 140.dp),
                        shape = RoundedCornerShape(22.dp),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = c.surface, unfocusedContainerColor = c.surface,
                            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                        ),
                    )
                }
                // The send button appears only for non-blank text outside recording; otherwise the
                // mic button shows, which keeps it under the finger while recording.
                if (text.isNotBlank() && !recording.value) {
                    IconButton(onClick = { send() }) { Icon(Icons.AutoMirrored.Rounded.Send, "Αποστολή", tint = c.accent) }
                } else {
                    // pointerInput is keyed on blocked, so the gesture handler restarts when the
                    // key-change state flips.
                    Box(
                        Modifier.size(48.dp).clip(CircleShape).background(if (recording.value) c.danger else c.accent)
                            .pointerInput(blocked, HoldGestureHandler(blocked, ctx, micPerm, holder, cancelPx, scope, recording, cancelArmed, number)),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Rounded.Mic, "Φωνητικό", tint = c.onAccent) }
                }
            }
        }
    }

    // Always composed; the attach flag decides visibility and the callback resets it.
    AttachSheet(number, attach) { attach = false }

    // Κάρτα επαφής: μετονομασία και έλεγχος ασφαλείας.
    if (card) {
        AlertDialog(
            onDismissRequest = { card = false },
            confirmButton = { TextButton(onClick = { card = false }, content = okButton) },
            containerColor = c.surface,
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                    Avatar(name.take(2), size = 72.dp, id = number)
                    Spacer(Modifier.width(8.dp))
                    Text(name, color = c.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    Text(number, color = c.textSecondary)
                    // Closes the card and opens the rename dialog prefilled with the current
                    // display name.
                    MenuRow("✏️ Μετονομασία") { card = false; renaming = name }
                    MenuRow("🛡️ Ασφάλεια") { card = false; onVerifyIdentity() }
                }
            },
        )
    }
    // renaming holds the text being edited, and null means closed. Save ignores blank input but
    // still closes, and trims what it stores.
    renaming?.let { cur ->
        AlertDialog(
            onDismissRequest = { renaming = null },
            text = { OutlinedTextField(cur, { renaming = it }, label = nameLabel, singleLine = true) },
            confirmButton = {
                TextButton(onClick = { if (cur.isNotBlank()) Hellas.setName(number, cur.trim()); renaming = null }, content = saveButton)
            },
            dismissButton = { TextButton(onClick = { renaming = null }, content = cancelButton) },
        )
    }

    // Ενέργειες μηνύματος.
    menuFor.value?.let { m ->
        val close = { menuFor.value = null }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = {},
            containerColor = c.surface,
            text = {
                Column {
                    // Reactions are hidden for deleted messages.
                    if (!m.deleted) Row(Modifier.fillMaxWidth(), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceEvenly) {
                        REACTIONS.forEach { r ->
                            val on = m.react["me"] == r
                            // Only the "me" entry counts as selected; tapping the selected
                            // reaction sends false to remove it, any other sends true.
                            Text(r, fontSize = 24.sp, modifier = Modifier.clip(CircleShape).background(if (on) c.surfaceAlt else Color.Transparent)
                                .clickable { Hellas.react(number, m.mid, r, !on); close() }.padding(6.dp))
                        }
                    }
                    // Replying cancels any edit, so only one banner mode is active.
                    if (!m.deleted && !blocked) MenuRow("↩️ Απάντηση") { editing.value = null; replyTo.value = m; close() }
                    // Only own, undeleted text messages can be edited; loading the body replaces
                    // whatever was in the composer.
                    if (m.mine && !m.deleted && m.file == null) MenuRow("✏️ Διόρθωση") { replyTo.value = null; editing.value = m; text = m.body; close() }
                    if (m.body.isNotEmpty()) MenuRow("📋 Αντιγραφή") {
                        copyToClipboard(ctx, "μήνυμα", m.body)
                        Toast.makeText(ctx, "Αντιγράφηκε", Toast.LENGTH_SHORT).show(); close()
                    }
                    MenuRow(if (m.starred) "☆ Αφαίρεση από τα σημαντικά" else "⭐ Σημαντικό") { Hellas.star(number, m.mid, !m.starred); close() }
                    // Forwarding sends only the body text through Hellas.forward, so it is offered
                    // only when a body exists.
                    if (m.body.isNotEmpty() && !m.deleted) MenuRow("➡️ Προώθηση") { forwarding = m; close() }
                    // Delete-for-all goes through the confirmation dialog below, while the local
                    // delete on the next line acts at once.
                    if (m.mine && !m.deleted) MenuRow("🗑️ Διαγραφή για όλους", c.danger) { deleting = m; close() }
                    MenuRow("🗑️ Διαγραφή από εδώ", c.danger) { Hellas.delete(number, m.mid); close() }
                }
            },
        )
    }
    forwarding?.let { m ->
        AlertDialog(
            onDismissRequest = { forwarding = null },
            title = forwardTo,
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // The list holds every conversation except this one, filtered again for each
                    // row.
                    items(convs.filter { it.peer != number }.size) { i ->
                        val cv = convs.filter { it.peer != number }[i]
                        MenuRow(cv.name) {
                            Hellas.forward(cv.peer, m.body)
                            Toast.makeText(ctx, "Προωθήθηκε", Toast.LENGTH_SHORT).show()
                            forwarding = null
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { forwarding = null }, content = cancelForwardButton) },
        )
    }
    // Hellas.redact is called only after this confirmation.
    deleting?.let { m ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = deleteForAllQuestion,
            text = deleteForAllMessage,
            confirmButton = {
                TextButton(onClick = { Hellas.redact(number, m.mid); deleting = null }) { Text("Διαγραφή", color = c.danger) }
            },
            dismissButton = { TextButton(onClick = { deleting = null }, content = cancelAction) },
        )
    }
}

@Composable
private fun MenuRow(label: String, color: Color = hellasColors.textPrimary, onClick: () -> Unit) {
    Text(label, color = color, fontSize = 16.sp, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp))
}

/**
 * Returns null when the wrapper chain ends without reaching an Activity.
 */
private tailrec fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

/** Ένα μήνυμα: παράθεμα, κείμενο (με την αναζήτηση τονισμένη), προεπισκόπηση, συνημμένο, αντιδράσεις, ώρα και κατάσταση. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Bubble(m: ChatMsg, replyMsg: ChatMsg?, name: String, q: String, onMore: () -> Unit, onReply: () -> Unit, onPlay: () -> Unit) {
    val c = hellasColors
    val bg = if (m.mine) c.bubbleMine else c.bubbleTheirs
    val fg = if (m.mine) c.onBubbleMine else c.onBubbleTheirs
    Column(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start) {
        // onClick is empty, so only a long press (menu) and a double tap (reply) act on a bubble.
        Column(
            Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(18.dp)).background(bg)
                .combinedClickable(onClick = {}, onLongClick = onMore, onDoubleClick = onReply)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            if (replyMsg != null) {
                Column(Modifier.clip(RoundedCornerShape(10.dp)).background(fg.copy(alpha = 0.12f)).padding(8.dp)) {
                    Text(if (replyMsg.mine) "Εσείς" else name, color = fg, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                    Text(previewText(replyMsg), color = fg.copy(alpha = 0.8f), fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.size(4.dp))
            }
            // A deleted message shows only the placeholder: no file, body or link preview.
            if (m.deleted) {
                Text("🚫 Το μήνυμα διαγράφηκε", color = fg.copy(alpha = 0.7f), fontStyle = FontStyle.Italic)
            } else {
                if (m.file != null) FileContent(m, onPlay)
                if (m.body.isNotEmpty()) Text(highlight(m.body, q, c.warning), color = fg)
                m.preview?.let { lp ->
                    Column(Modifier.padding(top = 6.dp).clip(RoundedCornerShape(10.dp)).background(fg.copy(alpha = 0.10f)).padding(8.dp)) {
                        Text(lp.title, color = fg, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 2)
                        if (lp.desc.isNotBlank()) Text(lp.desc, color = fg.copy(alpha = 0.8f), fontSize = 13.sp, maxLines = 3)
                        Text(lp.url.removePrefix("https://"), color = fg.copy(alpha = 0.6f), fontSize = 11.sp, maxLines = 1)
                    }
                }
            }
            // Built in a fixed order. A starred, edited own message in READ state reads "★
            // διορθώθηκε · <time> ✓✓", with "⏱ " first when exp is positive.
            val meta = buildString {
                if (m.exp > 0) append("⏱ ")
                if (m.starred) append("★ ")
                if (m.edited && !m.deleted) append("διορθώθηκε · ")
                append(chatTimeLabel(m.ts))
                if (m.mine) append(" " + ticks(m.state))
            }
            Text(meta, color = fg.copy(alpha = 0.7f), fontSize = 11.sp, modifier = Modifier.align(Alignment.End))
        }
        if (m.react.isNotEmpty()) {
            // Counts identical reactions across all reactors: {"me":"👍","a":"👍","b":"❤️"} shows
            // "👍2 ❤️".
            val counts = m.react.values.groupingBy { it }.eachCount()
            Text(
                counts.entries.joinToString(" ") { (r, n) -> if (n > 1) "$r$n" else r },
                modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(c.surfaceAlt).padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
    }
}

/**
 * Bubble calls ticks only for own messages, so the RECEIVED case never appears in the meta line.
 */
private fun ticks(s: MsgState): String = when (s) {
    MsgState.QUEUED -> "🕓"
    MsgState.SENT -> "✓"
    MsgState.READ -> "✓✓"
    MsgState.FAILED -> "⚠️"
    MsgState.RECEIVED -> ""
}

private fun highlight(text: String, q: String, bg: Color): AnnotatedString = buildAnnotatedString {
    append(text)
    // An empty query returns the plain text with no spans.
    if (q.isEmpty()) return@buildAnnotatedString
    var i = text.indexOf(q, ignoreCase = true)
    while (i >= 0) {
        addStyle(SpanStyle(background = bg.copy(alpha = 0.45f)), i, i + q.length)
        // The search resumes after the end of each match, so overlapping matches are skipped: "aa"
        // in "aaa" highlights only the first two characters.
        i = text.indexOf(q, i + q.length, ignoreCase = true)
    }
}

/** Το φωνητικό του απέναντι ακούστηκε· ένα σφάλμα εδώ δεν σταματά την αναπαραγωγή. */
fun markVoiceHeard(number: String, m: ChatMsg) {
    // Acts only on the peer's messages whose file is not yet marked heard; own messages and
    // messages without a file are skipped.
    if (!m.mine && m.file?.heard == false) runCatching { Hellas.markHeard(number, m.mid) }
}
