/*
 * Builds the settings screen and its privacy-and-security sub-screen in Compose. SettingsScreen
 * holds one remembered flag that picks which of the two is shown. The home screen reads the
 * signed-in session and the call log as flows, lays out sections in a LazyColumn, and owns
 * MutableState flags that child rows set and that dialogs drawn after the list read and clear. The
 * sub-screen loads the keystore level and the device list once on entry; revoking a device goes
 * through a name/id pair held until a confirm dialog acts on it. Call and video options read
 * UiPrefs flows and write back only through UiPrefs setters.
 */
@file:OptIn(
    androidx.compose.material3.ExperimentalMaterial3Api::class,
)

package gr.peldero.hellas.ui.screens

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Dialpad
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import gr.peldero.hellas.AppUpdater
import gr.peldero.hellas.UpdateCheck
import gr.peldero.hellas.data.CallLog
import gr.peldero.hellas.net.Session
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.ui.UiPrefs
import gr.peldero.hellas.ui.components.Avatar
import gr.peldero.hellas.ui.components.ConfirmDialog
import gr.peldero.hellas.ui.components.ErrorBanner
import gr.peldero.hellas.ui.components.RowDivider
import gr.peldero.hellas.ui.components.SettingRow
import gr.peldero.hellas.ui.components.SettingSection
import gr.peldero.hellas.ui.components.presenceText
import gr.peldero.hellas.ui.theme.HellasColors
import gr.peldero.hellas.ui.theme.hellasColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Appended after the version number in the app-info row of SettingsUpdateSection.
 */
private const val SLOGAN = "REAL PEOPLE. REAL CONNECTION."

// ───────── helpers ─────────

/** Ανθρωπινο ονομα της πλατφορμας της συσκευης. */
private fun platformLabel(p: String): String = when (p.lowercase()) {
    "android" -> "Android"
    "ios", "macos" -> if (p.lowercase() == "ios") "iPhone" else "Mac"
    "web" -> "Πρόγραμμα περιήγησης"
    "linux" -> "Υπολογιστής"
    else -> if (p.isBlank()) "Συσκευή" else p
}

/** KeyStoreLevel (STRONGBOX/TEE/SOFTWARE) → ανθρωπινη ετικετα. */
private fun keystoreLabel(level: String) = when (level) {
    "STRONGBOX" -> "Ασφαλές υλικό (StrongBox)"
    "TEE" -> "Ασφαλής χώρος της συσκευής"
    "SOFTWARE" -> "Λογισμικό της συσκευής"
    else -> "Άγνωστο"
}

// ───────── εισοδος ─────────

@Composable
fun SettingsScreen(onBack: (() -> Unit)? = null) {
    // Plain remembered state rather than a navigation destination, so the sub-screen closes again
    // whenever SettingsScreen leaves composition.
    var showPrivacy by remember { mutableStateOf(false) }
    // Enabled only while the sub-screen shows; on the home screen a back press passes to whichever
    // other back handler is registered.
    BackHandler(enabled = showPrivacy) { showPrivacy = false }
    // The sub-screen's back arrow and the system back press both clear the same flag, returning to
    // the home screen.
    if (showPrivacy) PrivacySecurityScreen(onBack = { showPrivacy = false })
    else SettingsHome(onBack = onBack, onPrivacy = { showPrivacy = true })
}

// Settings home: profile header, the list of setting sections and their dialogs.
@Composable
private fun SettingsHome(
    onBack: (() -> Unit)?,
    onPrivacy: () -> Unit,
) {
    val c = hellasColors
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The State object is kept as well as its delegated value because AccountRows takes
    // State<Session?> and reads .value in its own body, so session changes recompose those rows
    // there.
    val sessionState = Hellas.session.collectAsState()
    val session by sessionState
    // Dialog flags live here and are passed down as MutableState; rows only set them to true, and
    // the dialogs composed after the Column read and reset them.
    val signOutDialog = remember { androidx.compose.runtime.mutableStateOf(false) }
    val clearCallLogDialog = remember { androidx.compose.runtime.mutableStateOf(false) }
    val codes = remember { androidx.compose.runtime.mutableStateOf(false) }
    // Stays empty until the LaunchedEffect below fills it; SettingsUpdateSection shows a dash
    // while it is blank.
    val versionName = remember { androidx.compose.runtime.mutableStateOf("") }
    // Only ever set to true in this file, so once the ID is copied the row keeps its copied label
    // while this screen stays composed.
    val copied = remember { androidx.compose.runtime.mutableStateOf(false) }
    val callLog by CallLog.entries.collectAsState()

    // Keyed on Unit, so it runs once each time SettingsHome enters composition; runCatching turns
    // a failed package lookup into an empty version, as does a null versionName.
    LaunchedEffect(Unit) {
        versionName.value = runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
        }.getOrDefault("")
    }

    Column(Modifier.fillMaxSize().background(c.background)) {
        Header("Ρυθμίσεις", onBack = onBack)
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            item {
                // Example: display name "Maria" gives initials "Ma"; with a blank name and number
                // "12345" they are "12". Without a session the avatar id is an empty string.
                Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Initials come from the display name, or from the number when the name is blank.
                    Avatar(session?.displayName.orEmpty().ifBlank { session?.number.orEmpty() }.take(2), size = 62.dp, id = session?.number ?: "")
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(session?.displayName.orEmpty().ifBlank { "Χωρίς όνομα" }, color = c.textPrimary, style = MaterialTheme.typography.titleMedium)
                        // With no session this renders "@" and an empty ID, since every field
                        // falls back to an empty string.
                        Text("@${session?.username.orEmpty()} · SEE2P ID ${session?.number.orEmpty()}", color = c.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            item {
                SettingSection("Λογαριασμός") {
                    // Receives the State itself, not the unwrapped session, so that the session
                    // read happens inside AccountRows.
                    AccountRows(ctx, sessionState, copied, c, codes)
                }
            }

            // Items that use no state of this screen.
            item(content = ComposableSingletonsSettingsScreen.profileItem)
            item(content = ComposableSingletonsSettingsScreen.circleItem)

            item {
                SettingSection("Απόρρητο και ασφάλεια") {
                    // onPrivacy sets the flag in SettingsScreen that swaps this whole home screen
                    // for PrivacySecurityScreen.
                    SecurityRow(onPrivacy, c)
                }
            }

            item(content = ComposableSingletonsSettingsScreen.backgroundItem)

            item {
                SettingSection("Ειδοποιήσεις") {
                    NotificationSettings()
                    RowDivider()
                    // Sends the user to the system's per-app notification page; this app stores
                    // nothing for this row.
                    SettingRow(Icons.Rounded.Notifications, "Ήχος και ειδοποιήσεις συστήματος",
                        "Ήχος κλήσης, δόνηση, εμφάνιση στην κλειδωμένη οθόνη",
                        onClick = { openAppNotificationSettings(ctx) },
                        trailing = { Icon(Icons.Rounded.ChevronRight, null, tint = c.textSecondary) })
                }
            }

            item(content = ComposableSingletonsSettingsScreen.chatItem)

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
                    // With an empty log the row gets no click handler, and since that lambda is
                    // the only place setting clearCallLogDialog, the confirm dialog cannot open
                    // for an empty log.
                    val count = callLog.size
                    SettingRow(Icons.Rounded.ChatBubble, "Εκκαθάριση ιστορικού κλήσεων",
                        if (count == 0) "Το ιστορικό είναι άδειο" else "$count καταχωρίσεις σε αυτή τη συσκευή",
                        onClick = if (count == 0) null else ({ clearCallLogDialog.value = true }))
                }
            }

            item(content = ComposableSingletonsSettingsScreen.appearanceItem)
            item(content = ComposableSingletonsSettingsScreen.languageItem)

            item {
                SettingSection("Πληροφορίες εφαρμογής") {
                    // Version is passed as MutableState so the row re-reads it after the
                    // LaunchedEffect fills it in.
                    SettingsUpdateSection(ctx, versionName)
                }
            }

            item {
                // The button only raises signOutDialog; sign-out itself runs in that dialog's
                // onConfirm.
                OutlinedButton(
                    onClick = { signOutDialog.value = true },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = c.danger),
                    content = ComposableSingletonsSettingsScreen.signOutButtonContent,
                )
                Spacer(Modifier.height(20.dp))
            }
        }
    }

    // Dialogs are composed after the Column, outside the list, so each one overlays the whole
    // screen while its flag is true.
    if (codes.value) {
        RecoveryCodesDialog(onDismiss = { codes.value = false })
    }
    // Only onDismiss sets the flag back to false; onConfirm just calls CallLog.clear().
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
    // Sign-out is launched in this composable's rememberCoroutineScope, so it is cancelled if
    // SettingsHome leaves composition before it completes.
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

/**
 * These three helpers are the only writes and reads AccountRows makes on the copied and
 * recovery-codes flags.
 */
private fun setRecoveryCodesVisible(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun isCopiedFlagSet(state: MutableState<Boolean>) = state.value

private fun setCopiedFlag(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

/**
 * Every read of homeSession.value happens inside this function, so session updates recompose these
 * rows. The copied and recovery flags belong to SettingsHome.
 */
@Composable
private fun ColumnScope.AccountRows(
    context: Context,
    homeSession: State<Session?>,
    copied: MutableState<Boolean>,
    colors: HellasColors,
    recoveryCodesVisible: MutableState<Boolean>,
) {
    // Display name
    SettingRow(
        icon = Icons.Rounded.Person,
        title = "Εμφανιζόμενο όνομα",
        subtitle = homeSession.value?.displayName.orEmpty().ifBlank { "Χωρίς όνομα" },
    )
    // Next row, example: number "12345" shows "12345 · πατήστε για αντιγραφή" until tapped, then
    // "12345 · αντιγράφηκε". Without a session an empty string is copied.
    RowDivider()

    // SEE2P ID — copyable on tap
    SettingRow(
        icon = Icons.Rounded.Dialpad,
        title = "SEE2P ID",
        subtitle = (homeSession.value?.number ?: "") +
            if (isCopiedFlagSet(copied)) " · αντιγράφηκε" else " · πατήστε για αντιγραφή",
        onClick = {
            copyToClipboard(context, "SEE2P ID", homeSession.value?.number ?: "")
            setCopiedFlag(copied, true)
        },
        trailing = {
            Icon(
                Icons.Rounded.ContentCopy,
                null,
                Modifier.size(18.dp),
                tint = colors.textSecondary,
            )
        },
    )
    // Tapping the next row sets the flag that makes SettingsHome show RecoveryCodesDialog.
    RowDivider()

    // Recovery codes
    SettingRow(
        icon = Icons.Rounded.Key,
        title = "Κωδικοί ανάκτησης λογαριασμού",
        subtitle = "Για επαναφορά αν ξεχάσετε τον κωδικό",
        onClick = { setRecoveryCodesVisible(recoveryCodesVisible, true) },
    )
}

/**
 * onClick is the onPrivacy callback, which opens the privacy sub-screen.
 */
@Composable
private fun ColumnScope.SecurityRow(onClick: () -> Unit, colors: HellasColors) {
    SettingRow(
        icon = Icons.Rounded.Shield,
        title = "Απόρρητο και ασφάλεια",
        subtitle = "Κρυπτογράφηση, κλείδωμα, συνδεδεμένες συσκευές, αντίγραφα",
        onClick = onClick,
        trailing = { Icon(Icons.Rounded.ChevronRight, null, tint = colors.textSecondary) },
    )
}

// Opens the system notification settings for this app; failures are ignored.
private fun ColumnScope.openAppNotificationSettings(context: Context) {
    // FLAG_ACTIVITY_NEW_TASK lets startActivity run even from a Context that is not an Activity,
    // and EXTRA_APP_PACKAGE opens this app's own notification page.
    runCatching {
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

// Update and app-info rows of the settings home section, and the danger-coloured button below them.
@Composable
private fun ColumnScope.SettingsUpdateSection(
    context: Context,
    versionName: MutableState<String>,
) {
    // Example: a blank version renders "Έκδοση — · " followed by SLOGAN.
    SettingRow(
        icon = Icons.Rounded.Info,
        title = "SEE2P",
        subtitle = "Έκδοση ${versionName.value.ifBlank { "—" }} · $SLOGAN",
    )
    RowDivider()
    // Whenever AppUpdater.status holds a non-null value, it replaces the default tap hint as the
    // subtitle.
    val status by AppUpdater.status.collectAsState()
    // This scope belongs to this section; a check still running when the section leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()
    SettingRow(
        icon = Icons.Rounded.SystemUpdate,
        title = "Έλεγχος για ενημέρωση",
        subtitle = status ?: "Πατήστε για έλεγχο και εγκατάσταση τώρα",
        onClick = {
            scope.launch {
                // Only UpToDate and Failed produce a toast here; Available does nothing in this
                // branch. Failed shows its message for the longer toast duration.
                when (val result = AppUpdater.checkNow(context)) {
                    is UpdateCheck.UpToDate ->
                        Toast.makeText(
                            context,
                            "Έχετε ήδη την τελευταία έκδοση (${result.currentVersion}).",
                            Toast.LENGTH_SHORT,
                        ).show()
                    is UpdateCheck.Failed ->
                        Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                    is UpdateCheck.Available -> Unit
                }
            }
        },
    )
    RowDivider()
    // Opens the what's-new content through AppUpdater on demand, with no check of its own here.
    SettingRow(
        icon = Icons.Rounded.SystemUpdate,
        title = "Τι νέο σε αυτή την έκδοση",
        subtitle = "Δείτε τι έφερε η τελευταία ανανέωση",
        onClick = { AppUpdater.showWhatsNewNow(context) },
    )
    RowDivider()
    SettingRow(
        icon = Icons.Rounded.VerifiedUser,
        title = "Αποθήκευση μηνυμάτων",
        subtitle = "Μόνο στη συσκευή σας — ο διακομιστής δεν κρατάει μηνύματα",
    )
}

@Composable
private fun LazyItemScope.DangerButtonItem(
    c: HellasColors,
    showDeleteDialog: MutableState<Boolean>,
) {
    OutlinedButton(
        onClick = { showDeleteDialog.value = true },
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = c.danger),
    ) { Text("Διαγραφή συνομιλιών στη συσκευή", fontWeight = FontWeight.SemiBold) }
    Spacer(Modifier.height(20.dp))
}

/**
 * The device list and error banner are driven by the state below, and the two pending values form
 * the revoke confirmation.
 */
@Composable
private fun PrivacySecurityScreen(onBack: () -> Unit) {
    val ext = hellasColors
    val scope = rememberCoroutineScope()
    // null means still loading, an empty list means none found or loading failed, and a non-empty
    // list gives one row per device.
    val devices = remember { mutableStateOf<List<JSONObject>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // pendingDevice holds the name shown in the dialog and pendingRevoke the device_id to act on;
    // a row sets both together and dismissal clears both.
    val pendingDevice = remember { mutableStateOf<String?>(null) }
    val pendingRevoke = remember { mutableStateOf<String?>(null) }
    // Empty until keystoreLabel is set, so the key row reads "Έλεγχος…" until then.
    val keystore = remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        // The keystore label is set before the device load starts, so a slow device load never
        // holds it back. keystoreLabel maps any unknown level to "Άγνωστο".
        keystore.value = keystoreLabel(Hellas.keystoreLevel())
        privacySecurityLoad(error, devices)
    }
    Column(Modifier.fillMaxSize().background(ext.background)) {
        Header("Απόρρητο και ασφάλεια", onBack = onBack)
        LazyColumn(
            Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                SettingSection("Κρυπτογράφηση") {
                    SettingRow(
                        Icons.Rounded.Lock, "Από άκρη σε άκρη (MLS)",
                        "Μηνύματα, αρχεία και σήματα κλήσεων κρυπτογραφούνται στη συσκευή· μόνο οι συσκευές της συνομιλίας τα διαβάζουν",
                    )
                    RowDivider()
                    SettingRow(
                        Icons.Rounded.Key, "Κλειδιά στη συσκευή", keystore.value.ifBlank { "Έλεγχος…" },
                    )
                    RowDivider()
                    SettingRow(
                        Icons.Rounded.VerifiedUser, "Αριθμός ασφαλείας επαφής",
                        "Επαλήθευση ανά επαφή: συνομιλία → πάτημα στο όνομα → «Ασφάλεια» (σύγκριση ή σάρωση QR)",
                    )
                }
            }
            item(content = ComposableSingletonsSettingsScreen.appLockItem)
            // devicesSection is called with SettingSection's ColumnScope receiver (this), which it
            // applies through with() so SettingRow can be used inside.
            item { SettingSection("Συνδεδεμένες συσκευές και συνεδρίες") { devicesSection(scope, devices, error, pendingRevoke, pendingDevice, this) } }
            // The banner item exists only while error is non-null and is placed right after the
            // devices section.
            error.value?.let { msg -> item { ErrorBanner(msg) } }
            item(content = ComposableSingletonsSettingsScreen.backupItem)
            item(content = ComposableSingletonsSettingsScreen.infoItem)
        }
    }
    // The dialog shows whenever pendingDevice is set. onConfirm launches the revoke and reload
    // only when pendingRevoke also holds an id; otherwise nothing runs.
    pendingDevice.value?.let { name ->
        ConfirmDialog(
            title = "Ανάκληση συσκευής;",
            message = "Η συσκευή «$name» θα αποσυνδεθεί και δεν θα λαμβάνει πια μηνύματα ή κλήσεις.",
            confirmLabel = "Ανάκληση",
            onConfirm = { pendingRevoke.value?.let { id -> scope.launch { revokeDeviceAndReload(id, error, devices) } } },
            onDismiss = { pendingDevice.value = null; pendingRevoke.value = null },
            destructive = true,
        )
    }
}

/**
 * Οι συνδεδεμένες συσκευές: φόρτωση, κενή λίστα (πάτημα = ξανά) ή μία γραμμή ανά συσκευή· η
 * «Ανάκληση» στις άλλες συσκευές ζητά επιβεβαίωση μέσω pendingDevice / pendingRevoke.
 */
@Composable
private fun devicesSection(
    scope: CoroutineScope,
    devices: MutableState<List<JSONObject>?>,
    error: MutableState<String?>,
    pendingRevoke: MutableState<String?>,
    pendingDevice: MutableState<String?>,
    column: ColumnScope,
) = with(column) {
    // Reads devices.value here, so each reload or revoke that replaces the list recomposes this
    // section.
    val list = devices.value
    when {
        list == null -> SettingRow(Icons.Rounded.PhoneAndroid, "Φόρτωση…",
            subtitle = "Οι συνδεδεμένες συσκευές εμφανίζονται εδώ")
        // Tapping the empty state reloads; the connection hint is shown only when a load left an
        // error behind.
        list.isEmpty() -> SettingRow(Icons.Rounded.PhoneAndroid, "Δεν βρέθηκαν συσκευές",
            subtitle = if (error.value != null) "Ελέγξτε τη σύνδεση και δοκιμάστε ξανά" else null,
            onClick = { scope.launch { privacySecurityReload(error, devices) } })
        else -> list.forEachIndexed { i, d ->
            val current = d.optBoolean("current")
            // optString and optBoolean yield "" and false for missing keys, so a device without
            // "current" counts as another device and gets a revoke button.
            val id = d.optString("device_id")
            val name = d.optString("name").ifBlank { "Συσκευή" }
            // platformLabel examples: "iOS" gives "iPhone", "macos" gives "Mac", "" gives
            // "Συσκευή", and an unlisted value such as "windows" is shown unchanged.
            SettingRow(
                Icons.Rounded.PhoneAndroid,
                name + (if (current) " · αυτή η συσκευή" else ""),
                subtitle = platformLabel(d.optString("platform")) + " · " + presenceText(d.optBoolean("online")),
                trailing = {
                    if (!current) TextButton(
                        onClick = { pendingDevice.value = name; pendingRevoke.value = id },
                        content = ComposableSingletonsSettingsScreen.revokeLabel,
                    )
                },
            )
            // Dividers go only between rows: three devices give two dividers and none after the
            // last.
            if (i < list.size - 1) RowDivider()
        }
    }
}

/** Κλήση σε αναμονή & βίντεο: χρόνος αναμονής, ήχοι, βίντεο. */
@Composable
private fun CallWaitingSettings() {
    // Nothing is stored locally; every control shows the current UiPrefs flow value and writes
    // only through a UiPrefs setter, so the UI changes when the flow emits.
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
            // A chip is selected only when the stored timeout equals its value exactly; a stored
            // value outside RING_TIMEOUTS leaves every chip unselected.
            UiPrefs.RING_TIMEOUTS.forEach { sec ->
                androidx.compose.material3.FilterChip(
                    selected = ringTimeout == sec,
                    onClick = remember(sec) { { UiPrefs.setRingTimeout(sec) } },
                    label = { Text("$sec″") }
                )
            }
        }
    }
    // These onChange lambdas are remembered without keys because they capture nothing that changes
    // between compositions.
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
    // Read even when the disabled branch below ignores it.
    val h265only = UiPrefs.h265Only.collectAsState().value
    // Remembered with no key, so the hardware check runs once per composition of this function;
    // both encoding and decoding support are required.
    val hevcOk = remember { gr.peldero.hellas.call.HevcCheck.hwEncode && gr.peldero.hellas.call.HevcCheck.hwDecode }
    // Without both, a disabled switch fixed at false replaces the real one, and its no-op onChange
    // leaves the stored h265Only value untouched.
    if (hevcOk) {
    SettingSwitch("Μόνο H.265",
        "Κάθε βιντεοκλήση με H.265 — και το άλλο κινητό προσαρμόζεται αυτόματα. Αν εκείνο δεν μπορεί να στείλει H.265, η κλήση γίνεται με H.264 και εμφανίζεται μήνυμα.",
        h265only, onChange = remember { { v: Boolean -> UiPrefs.setH265Only(v) } })
    } else {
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
            // Priority is stored as an Int: 0 Ισορροπία, 1 Ευκρίνεια, 2 Ομαλότητα; example: a
            // stored 2 selects only the Ομαλότητα chip, and any other value selects none.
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
