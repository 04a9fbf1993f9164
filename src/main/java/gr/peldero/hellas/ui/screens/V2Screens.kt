/*
 * Shared screen pieces and two account dialogs. Header, IconAction and OverflowMenu form title
 * bars. copyToClipboard and errText serve the dialogs. The invite dialog keeps its invite list,
 * quota line and error in MutableStates and fills them with reloadInvites on open, after creating
 * a link and after each revoke. The recovery dialog takes the current password, generates codes
 * once, then switches to showing and copying them.
 */
package gr.peldero.hellas.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import gr.peldero.hellas.net.ApiException
import gr.peldero.hellas.net.ControlApi
import gr.peldero.hellas.net.createInvite
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.ui.components.QrImage
import gr.peldero.hellas.ui.theme.hellasColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Κεφαλίδα οθόνης: πίσω (αν δοθεί), τίτλος, ενέργειες στα δεξιά. */
@Composable
fun Header(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = ComposableSingletonsV2Screens.noActions,
) {
    val c = hellasColors
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(start = if (onBack == null) 20.dp else 4.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Πίσω", tint = c.textPrimary)
            }
            Spacer(Modifier.width(4.dp))
        }
        Text(
            title, color = c.textPrimary, style = MaterialTheme.typography.headlineSmall,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
        )
        actions()
    }
}

/** Εικονίδιο-κουμπί της κεφαλίδας. */
@Composable
fun IconAction(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(icon, contentDescription, tint = hellasColors.accent) }
}

/** «Περισσότερα» (⋮) με μενού: ετικέτα → ενέργεια. */
@Composable
fun OverflowMenu(items: List<Pair<String, () -> Unit>>) {
    var open by remember { mutableStateOf(false) }
    IconButton(onClick = { open = true }, content = ComposableSingletonsV2Screens.moreIcon)
    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
        items.forEach { (label, action) ->
            DropdownMenuItem(text = { Text(label) }, onClick = { open = false; action() })
        }
    }
}

/**
 * The label becomes the clip's description. Only the plain text is copied.
 */
fun copyToClipboard(ctx: Context, label: String, text: String) {
    (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText(label, text))
}

/** Κείμενο σφάλματος για τον χρήστη: το μήνυμα του διακομιστή ή γενικό. */
fun Throwable.errText(): String =
    (this as? ApiException)?.message?.takeIf { it.isNotBlank() } ?: "Κάτι πήγε στραβά· δοκιμάστε ξανά"

// ───────── πρόσκληση χρήστη, κωδικοί ανάκτησης ─────────

/** Γεμίζει τις δικές μου προσκλήσεις και το όριο· σε αποτυχία το όριο γίνεται το σφάλμα. */
fun reloadInvites(
    scope: CoroutineScope,
    mine: MutableState<List<ControlApi.MyInvite>?>,
    quota: MutableState<String?>,
) {
    // Launches into the caller's scope and returns at once. Callers must not assume the states are
    // updated when it returns.
    scope.launch {
        runCatching { Hellas.api.invites() }
            .onSuccess { (list, limit, open) ->
                mine.value = list.filter { it.status != "revoked" }
                quota.value = "Ανοιχτές προσκλήσεις: $open από $limit"
            }
            .onFailure { quota.value = it.errText() }
    }
}

/**
 * Records a revoke failure in the dialog's error line. reloadInvites launches a separate
 * coroutine, so this returns before the reload finishes.
 */
private suspend fun revokeInviteAndReload(
    it: ControlApi.MyInvite,
    error: MutableState<String?>,
    scope: CoroutineScope,
    mine: MutableState<List<ControlApi.MyInvite>?>,
    quota: MutableState<String?>,
) {
    runCatching { Hellas.api.revokeInvite(it.id) }
        .onFailure { error.value = it.errText() }
    // Reloads even when the revoke failed, so the list and quota match the server either way.
    reloadInvites(scope, mine, quota)
}

/** Νέος σύνδεσμος πρόσκλησης (QR, κοινοποίηση) και οι δικές μου προσκλήσεις με ανάκληση. */
@Composable
fun InviteUserDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val c = hellasColors
    val scope = rememberCoroutineScope()
    // null until the first load completes. The list renders through orEmpty, so nothing shows
    // meanwhile.
    val mine = remember { mutableStateOf<List<ControlApi.MyInvite>?>(null) }
    val quota = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Once a link exists, the dialog shows its QR code and share button in place of the create
    // button for the rest of this dialog's life.
    var link by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { reloadInvites(scope, mine, quota) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsV2Screens.inviteCloseLabel) },
        title = ComposableSingletonsV2Screens.inviteTitle,
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                val l = link
                if (l == null) {
                    // busy disables the button while a request runs, preventing a second invite
                    // from a double tap.
                    Button(enabled = !busy, onClick = {
                        busy = true
                        scope.launch {
                            runCatching { Hellas.api.createInvite() }
                                .onSuccess { link = it.second; error.value = null; reloadInvites(scope, mine, quota) }
                                .onFailure { error.value = it.errText() }
                            // Reset after either outcome, re-enabling the button after a failure.
                            busy = false
                        }
                    }) { Text(if (busy) "Δημιουργία…" else "Νέος σύνδεσμος πρόσκλησης") }
                } else {
                    QrImage(l, 200.dp)
                    Text(l, color = c.textPrimary, fontSize = 13.sp)
                    TextButton(onClick = {
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, "Έλα στο SEE2P με αυτόν τον σύνδεσμο πρόσκλησης: $l")
                        runCatching { ctx.startActivity(Intent.createChooser(send, "Πρόσκληση").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    }, content = ComposableSingletonsV2Screens.shareContent)
                }
                error.value?.let { Text(it, color = c.danger, fontSize = 13.sp) }
                quota.value?.let { Text(it, Modifier.padding(top = 8.dp), color = c.textSecondary, fontSize = 12.sp) }
                mine.value.orEmpty().forEach { inv ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // "open" and "used" have their own labels, with the joiner when known. Any
                        // other status is shown as expired.
                        Text(
                            inv.note.ifBlank { "Πρόσκληση" } + " · " + when (inv.status) {
                                "open" -> "ανοιχτή"
                                "used" -> "χρησιμοποιήθηκε" + (inv.joined?.let { " από $it" } ?: "")
                                else -> "έληξε"
                            },
                            Modifier.weight(1f), color = c.textPrimary, fontSize = 14.sp,
                        )
                        // Only open invites offer revoking. Each tap launches
                        // revokeInviteAndReload in the dialog's scope.
                        if (inv.status == "open") TextButton(
                            onClick = { scope.launch { revokeInviteAndReload(inv, error, scope, mine, quota) } },
                            content = ComposableSingletonsV2Screens.revokeLabel,
                        )
                    }
                }
            }
        },
    )
}

/**
 * A successful call fills codes, which switches the dialog to showing them. A failure writes the
 * error text into err and leaves codes null.
 */
private suspend fun generateRecoveryCodes(
    pw: MutableState<String>, codes: MutableState<List<String>?>, err: MutableState<String?>,
) {
    runCatching { Hellas.api.recoveryGenerate(pw.value) }
        .onSuccess {
            codes.value = it
            // The password is cleared only on success, so a failed attempt can be retried without
            // retyping.
            pw.value = ""
        }
        .onFailure { err.value = it.errText() }
}

/** Νέοι κωδικοί ανάκτησης με τον τρέχοντα κωδικό· φαίνονται μία φορά, με αντιγραφή. */
@Composable
fun RecoveryCodesDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val c = hellasColors
    val scope = rememberCoroutineScope()
    val pw = remember { mutableStateOf("") }
    val codes = remember { mutableStateOf<List<String>?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    var left by remember { mutableStateOf<Int?>(null) }
    // Fetched once when the dialog opens. A failure leaves null, and the "remaining" sentence is
    // then left out.
    LaunchedEffect(Unit) { left = runCatching { Hellas.api.recoveryLeft() }.getOrNull() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsV2Screens.recoveryCodesTitle,
        text = {
            Column {
                val list = codes.value
                if (list == null) {
                    Text("Με έναν κωδικό ανάκτησης ορίζετε νέο κωδικό αν ξεχάσετε τον δικό σας. Οι νέοι ακυρώνουν τους παλιούς." +
                        (left?.let { " Απομένουν $it." } ?: ""), color = c.textSecondary, fontSize = 13.sp)
                    // Typing clears the previous error so it does not linger over a corrected
                    // password.
                    OutlinedTextField(value = pw.value, onValueChange = { pw.value = it; err.value = null },
                        label = ComposableSingletonsV2Screens.currentPasswordLabel, singleLine = true,
                        visualTransformation = PasswordVisualTransformation())
                } else {
                    Text("Φυλάξτε τους κάπου ασφαλές· ο καθένας ισχύει μία φορά.", color = c.textSecondary, fontSize = 13.sp)
                    list.forEach { Text(it, color = c.textPrimary, fontFamily = FontFamily.Monospace) }
                }
                err.value?.let { Text(it, color = c.danger, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            val list = codes.value
            if (list == null) TextButton(enabled = pw.value.isNotEmpty(),
                onClick = { scope.launch { generateRecoveryCodes(pw, codes, err) } },
                content = ComposableSingletonsV2Screens.generateLabel)
            else TextButton(onClick = { copyToClipboard(ctx, "Κωδικοί ανάκτησης", list.joinToString("\n")) },
                content = ComposableSingletonsV2Screens.copyLabel)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsV2Screens.recoveryCloseLabel) },
    )
}
