package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import gr.peldero.hellas.data.CallLog
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.ui.components.Avatar
import gr.peldero.hellas.ui.components.ConfirmDialog
import gr.peldero.hellas.ui.components.RowDivider
import gr.peldero.hellas.ui.components.SettingRow
import gr.peldero.hellas.ui.components.SettingSection
import gr.peldero.hellas.ui.theme.hellasColors
import kotlinx.coroutines.launch

// Settings home: profile header, the list of setting sections and their dialogs.
@Composable
private fun SettingsHome(
    onBack: () -> Unit,
    onPrivacy: () -> Unit,
) {
    val c = hellasColors
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val session by Hellas.session.collectAsState()
    // Dialog flags use plain remember, so an open dialog closes on a configuration change.
    val signOutDialog = remember { androidx.compose.runtime.mutableStateOf(false) }
    val clearCallLogDialog = remember { androidx.compose.runtime.mutableStateOf(false) }
    val codes = remember { androidx.compose.runtime.mutableStateOf(false) }
    var versionName by remember { androidx.compose.runtime.mutableStateOf("") }
    val offline = remember { androidx.compose.runtime.mutableStateOf(false) }
    val callLog by CallLog.entries.collectAsState()

    // The Unit key runs this once per entry into composition; recompositions do not query the
    // package manager again.
    LaunchedEffect(Unit) {
        // getPackageInfo throws for an unknown package name and versionName can be null. Either
        // case leaves an empty string, so the app-info section shows a blank version rather than
        // crashing.
        versionName = runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
        }.getOrDefault("")
    }

    Column(Modifier.fillMaxSize().background(c.background)) {
        Header("Ρυθμίσεις", onBack = onBack)
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            item {
                Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Initials come from the display name, or from the number when the name is blank.
                    Avatar(session?.displayName.orEmpty().ifBlank { session?.number.orEmpty() }.take(2), size = 62.dp, id = session?.number ?: "")
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(session?.displayName.orEmpty().ifBlank { "Χωρίς όνομα" }, color = c.textPrimary, style = MaterialTheme.typography.titleMedium)
                        // A null session leaves both the username and the ID blank rather than
                        // hiding the line.
                        Text("@${session?.username.orEmpty()} · SEE2P ID ${session?.number.orEmpty()}", color = c.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            item {
                SettingSection("Λογαριασμός") {
                    // The MutableState holders themselves are passed, not their values, so the
                    // section can open the recovery-codes dialog.
                    accountSettingsContent(ctx, session, offline, c, codes)
                }
            }

            // Items that use no state of this screen.
            item { afterAccountItem() }
            item { afterAccountItem2() }

            item {
                SettingSection("Απόρρητο και ασφάλεια") {
                    privacySettingsContent(onPrivacy, c)
                }
            }

            item { afterPrivacyItem() }

            item {
                SettingSection("Ειδοποιήσεις") {
                    NotificationSettings()
                    RowDivider()
                    SettingRow(Icons.Rounded.Notifications, "Ήχος και ειδοποιήσεις συστήματος",
                        "Ήχος κλήσης, δόνηση, εμφάνιση στην κλειδωμένη οθόνη",
                        onClick = { openSystemNotificationSettings(this, ctx) },
                        trailing = { Icon(Icons.Rounded.ChevronRight, null, tint = c.textSecondary) })
                }
            }

            item { afterNotificationsItem() }

            item {
                SettingSection("Κλήσεις") {
                    SettingRow(
                        Icons.Rounded.Call,
                        "Απευθείας σύνδεση",
                        "Οι κλήσεις γίνονται από συσκευή σε συσκευή· όταν το δίκτυο δεν το επιτρέπει, περνούν κρυπτογραφημένες από αναμεταδότη. Η ποιότητα προσαρμόζεται αυτόματα.",
                    )
                    RowDivider()
                    CallWaitingSettings()
                    RowDivider()
                    // The count comes from the collected CallLog flow, so after CallLog.clear()
                    // the row recomposes to the empty text.
                    val count = callLog.size
                    SettingRow(Icons.Rounded.ChatBubble, "Εκκαθάριση ιστορικού κλήσεων",
                        if (count == 0) "Το ιστορικό είναι άδειο" else "$count καταχωρίσεις σε αυτή τη συσκευή",
                        onClick = if (count == 0) null else ({ clearCallLogDialog.value = true }))
                }
            }

            item { afterCallsItem() }
            item { afterCallsItem2() }

            item {
                SettingSection("Πληροφορίες εφαρμογής") {
                    appInfoContent(ctx, versionName)
                }
            }

            item {
                // The MutableState holder is passed so the footer can open the sign-out dialog.
                footerContent(c, signOutDialog)
            }
        }
    }

    // The dialogs sit outside the list, so they do not scroll with the list.
    if (codes.value) {
        RecoveryCodesDialog(onDismiss = { codes.value = false })
    }
    if (clearCallLogDialog.value) {
        ConfirmDialog(
            title = "Εκκαθάριση ιστορικού κλήσεων;",
            message = "Θα σβηστεί όλο το ιστορικό κλήσεων ΜΟΝΟ από αυτή τη συσκευή. Δεν αναιρείται.",
            confirmLabel = "Εκκαθάριση",
            destructive = true,
            onConfirm = { CallLog.clear() },
            onDismiss = { clearCallLogDialog.value = false },
        )
    }
    if (signOutDialog.value) {
        ConfirmDialog(
            title = "Αποσύνδεση;",
            message = "Θα κλείσει η σύνδεση αυτής της συσκευής. Τα μηνύματα μένουν στη συσκευή· για να ξαναμπείτε θα χρειαστείτε τον κωδικό σας.",
            confirmLabel = "Αποσύνδεση",
            destructive = true,
            onConfirm = { scope.launch { Hellas.signOut() } },
            onDismiss = { signOutDialog.value = false },
        )
    }
}
