/*
 * Compose screens for the app lock and the settings sections. The sections read preferences and
 * profiles as StateFlows from UiPrefs and Hellas through collectAsState, and write back through
 * their setters, so each change shows up when the flow emits again. BackupSettings keeps three
 * pieces of state: the pending action, the imported bytes and the export password. These carry the
 * user across a file picker and a password dialog. Export asks for the password first and then the
 * file destination. Import picks the file first and then asks for the password. decodeAvatar turns
 * the Base64 avatar string held in the profile into a bitmap for ProfileEditor.
 */
package gr.peldero.hellas.ui.screens

import android.graphics.BitmapFactory
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BatteryFull
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.p2p.Hpp
import gr.peldero.hellas.ui.UiPrefs
import gr.peldero.hellas.ui.components.SettingRow
import gr.peldero.hellas.ui.theme.hellasColors
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * LaunchedEffect(Unit) calls onUnlock once each time the screen enters composition, not on every
 * recomposition. The button calls the same callback again, so the user can ask to unlock as often
 * as needed.
 */
@Composable
fun LockScreen(onUnlock: () -> Unit) {
    // Ζητά ξεκλείδωμα αμέσως μόλις εμφανιστεί η οθόνη
    LaunchedEffect(Unit) { onUnlock() }
    Column(
        Modifier.fillMaxSize().background(hellasColors.background),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Rounded.Lock, null, modifier = Modifier.size(56.dp), tint = hellasColors.accent)
        Spacer(Modifier.height(16.dp))
        Text("Το See2P είναι κλειδωμένο", color = hellasColors.textPrimary, fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(24.dp))
        Button(onClick = onUnlock, shape = RoundedCornerShape(24.dp)) { Text("Ξεκλείδωμα") }
    }
}

/** Η επιλογή φαίνεται ανθρώπινη, αλλά αποθηκεύεται σε δευτερόλεπτα. */
fun timerLabel(secs: Long): String = when (secs) {
    // Values are in seconds, and 0 means the timer is off. Any value without a label here is shown
    // as raw seconds, so 120 becomes "120s".
    0L -> "Ανενεργό"
    300L -> "5 λεπτά"
    3600L -> "1 ώρα"
    86400L -> "1 ημέρα"
    604800L -> "1 εβδομάδα"
    else -> "${secs}s"
}

/** Διάρκεια διαγραφής μηνυμάτων της συνομιλίας με τον αριθμό. */
@Composable
fun TimerDialog(number: String, onDismiss: () -> Unit) {
    // The timer is read once when the dialog is composed. Picking a row closes the dialog, so this
    // snapshot never has to follow later changes.
    val current = remember { Hellas.timer(number) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Κλείσιμο") } },
        title = { Text("Εξαφάνιση μηνυμάτων") },
        text = {
            Column {
                Text("Τα ΝΕΑ μηνύματα σβήνονται και από τις δύο συσκευές μετά από:",
                    color = hellasColors.textSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                // Each row stores its choice in seconds for this chat and closes the dialog in the
                // same click.
                for (s in Hpp.TIMER_CHOICES) {
                    Row(Modifier.fillMaxWidth()
                        .clickable { Hellas.setTimer(number, s); onDismiss() }
                        .padding(vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // The mark compares seconds. If the stored value is not one of
                        // TIMER_CHOICES, no row is marked.
                        Text(if (s == current) "●" else "○", color = hellasColors.accent,
                            fontSize = 18.sp)
                        Spacer(Modifier.width(12.dp))
                        Text(timerLabel(s), color = hellasColors.textPrimary, fontSize = 16.sp)
                    }
                }
            }
        },
        shape = RoundedCornerShape(24.dp),
    )
}

/**
 * The text column takes all the width left over, which keeps the switch at the right edge. When
 * enabled is false, the switch ignores taps and is drawn greyed out.
 */
@Composable
private fun SwitchRow(title: String, sub: String, checked: Boolean,
                      enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = hellasColors.textPrimary, fontSize = 15.sp)
            Text(sub, color = hellasColors.textSecondary, fontSize = 12.sp)
        }
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}

// ----- ΘΕΜΑΤΑ ΕΝΟΤΗΤΩΝ ρυθμίσεων -----

/** Ο χρήστης ορίζει τη φωτογραφία και την κατάσταση που βλέπουν οι επαφές του. */
@Composable
fun ProfileEditor() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val me by Hellas.profiles.collectAsState()
    // The own profile sits under the "me" key. It is null until that entry exists, and the
    // nullable reads below then fall back to an empty status.
    val mine = me["me"]
    // The state is keyed on the profile version. Typed edits survive recomposition, but the field
    // resets to the stored status whenever a new version arrives.
    val status = remember(mine?.ver) { mutableStateOf(mine?.status ?: "") }
    // A cancelled pick returns a null uri and is ignored. A chosen image goes to applyAvatar in a
    // coroutine, along with the status state.
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { scope.launch { applyAvatar(ctx, it, status) } }
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Πάτημα στη φωτογραφία: επιλογή εικόνας από τη συσκευή· χωρίς φωτογραφία
            // φαίνεται εικονίδιο κάμερας.
            val avatar = remember(mine?.avatar) { decodeAvatar(mine?.avatar) }
            // The avatar is decoded only when the stored string changes, not on every
            // recomposition. The box clips to a circle before drawing the background, so the image
            // and border stay round.
            Box(Modifier.size(64.dp).clip(CircleShape)
                .background(hellasColors.surface).border(1.dp, hellasColors.divider, CircleShape)
                .clickable(onClickLabel = "Αλλαγή φωτογραφίας προφίλ") {
                    // ImageOnly limits the system picker to images, so no videos are offered.
                    photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }, contentAlignment = Alignment.Center) {
                if (avatar != null) {
                    Image(bitmap = avatar, contentDescription = "Φωτογραφία προφίλ",
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else Text("📷", fontSize = 24.sp)
            }
            Spacer(Modifier.width(12.dp))
            // take(140) caps the status at 140 characters. Pasting longer text keeps only the
            // first 140.
            OutlinedTextField(value = status.value, onValueChange = { status.value = it.take(140) },
                label = { Text("Η κατάστασή σου") }, modifier = Modifier.weight(1f),
                singleLine = true, shape = RoundedCornerShape(12.dp))
        }
        Text("Η φωτογραφία και η κατάσταση φαίνονται μόνο στις επαφές σας.",
            modifier = Modifier.padding(top = 6.dp), color = hellasColors.textSecondary, fontSize = 12.sp)
        // Saving passes the avatar that is already stored, so this button changes only the status.
        TextButton(
            onClick = { Hellas.setMyProfile(status.value, mine?.avatar) },
            // Ενεργό μόνο αν άλλαξε η κατάσταση
            enabled = status.value != (mine?.status ?: ""),
        ) { Text("Αποθήκευση") }
    }
}

/**
 * Wraps SwitchRow in the same 14dp horizontal inset that the other settings sections use.
 */
@Composable
fun SettingSwitch(title: String, sub: String, checked: Boolean, enabled: Boolean = true,
                  onChange: (Boolean) -> Unit) {
    Box(Modifier.padding(horizontal = 14.dp, vertical = 2.dp)) {
        SwitchRow(title, sub, checked, enabled, onChange)
    }
}

@Composable
fun AppLockSwitch() {
    // canLock is checked on every recomposition. Without a device screen lock, the switch is
    // disabled and its subtitle tells the user why, while it still shows the stored value.
    val ctx = LocalContext.current
    val on by UiPrefs.appLock.collectAsState()
    val can = UiPrefs.canLock(ctx)
    SettingSwitch(
        "Κλείδωμα εφαρμογής",
        if (can) "Δακτυλικό/πρόσωπο ή PIN μετά από 30″ εκτός εφαρμογής" else "Ορίστε πρώτα κλείδωμα οθόνης στη συσκευή",
        on, can,
    ) { UiPrefs.setAppLock(it) }
}

@Composable
fun NotificationSettings() {
    // Each toggle writes straight to UiPrefs. The collected flows then redraw the switch with the
    // stored value.
    val hide by UiPrefs.hideName.collectAsState()
    val wake by UiPrefs.wakeOnMsg.collectAsState()
    SettingSwitch("Κρυφό όνομα στις ειδοποιήσεις", "Δείχνει μόνο «SEE2P — Νέο μήνυμα»", hide) { UiPrefs.setHideName(it) }
    SettingSwitch("Άναμμα οθόνης για νέα μηνύματα", "Η οθόνη ανάβει για λίγα δευτερόλεπτα όταν έρθει μήνυμα", wake) { UiPrefs.setWakeOnMsg(it) }
}

/** «Πάντα σε σύνδεση»: αν η μπαταρία περιορίζει την εφαρμογή, πάτημα για εξαίρεση. */
@Composable
fun BackgroundSettings() {
    val ctx = LocalContext.current
    // This is only the first read. The resume effect below checks again each time the screen comes
    // back to the foreground.
    var ok by remember { mutableStateOf(Background.unrestricted(ctx)) }
    // Ξαναδιαβάζεται όταν ο χρήστης γυρίσει από τις ρυθμίσεις του συστήματος.
    LifecycleResumeEffect(Unit) {
        ok = Background.unrestricted(ctx)
        // LifecycleResumeEffect requires a pause or dispose block, and nothing here needs undoing.
        onPauseOrDispose { }
    }
    // While the app is exempt, no click handler is passed. The row only opens the battery request
    // while the app is still restricted.
    SettingRow(
        Icons.Rounded.BatteryFull, "Βελτιστοποίηση μπαταρίας",
        if (ok) "Εξαιρείται· μηνύματα και κλήσεις φτάνουν και με κλειστή οθόνη"
        else "Η μπαταρία περιορίζει την εφαρμογή· πατήστε για εξαίρεση",
        onClick = if (ok) null else ({ Background.askBattery(ctx) }),
    )
}

@Composable
fun AppearanceSettings() {
    val mode by UiPrefs.themeMode.collectAsState()
    val scale by UiPrefs.fontScale.collectAsState()
    Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
        Text("Θέμα", color = hellasColors.textPrimary, fontSize = 15.sp)
        Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
            // The chip index is the stored theme mode, so 0 is system, 1 is light and 2 is dark.
            // The order of this list must match what UiPrefs expects.
            listOf("Σύστημα", "Φωτεινό", "Σκοτεινό").forEachIndexed { i, name ->
                Chip(name, mode == i) { UiPrefs.setThemeMode(i) }
            }
        }
        // Χρώματα από την ταπετσαρία της συσκευής υπάρχουν από το Android 12 και μετά
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // SDK_INT does not change while the process runs. This branch, and the state it
            // collects, is therefore either always or never composed.
            val dynamic by UiPrefs.dynamicColor.collectAsState()
            Text("Χρώματα", color = hellasColors.textPrimary, fontSize = 15.sp)
            Row(Modifier.padding(vertical = 6.dp).horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.Top) {
                // The app's own colours count as selected whenever dynamic colour is off.
                Chip("SEE2P", !dynamic) { UiPrefs.setDynamicColor(false) }
                Chip("Της συσκευής (ταπετσαρία)", dynamic) { UiPrefs.setDynamicColor(true) }
            }
        }
        Text("Μέγεθος γραμμάτων", color = hellasColors.textPrimary, fontSize = 15.sp)
        Row(Modifier.padding(vertical = 6.dp).horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.Top) {
            // zip pairs each scale with a label and stops at the shorter list. With more than four
            // scales, the extra ones would get no chip. Selection is plain equality with the
            // stored scale.
            UiPrefs.FONT_SCALES.zip(listOf("Μικρά", "Κανονικά", "Μεγάλα", "Πολύ μεγάλα")
            ).forEach { (value, label) ->
                Chip(label, scale == value) { UiPrefs.setFontScale(value) }
            }
        }
    }
}

@Composable
fun ChatSettings() {
    val wallpaper by UiPrefs.wallpaper.collectAsState()
    Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
        Text("Φόντο συνομιλίας", color = hellasColors.textPrimary, fontSize = 15.sp)
        Row(Modifier.padding(vertical = 6.dp).horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.Top) {
            // Only the first part of each wallpaper pair is used here, as the chip name. The
            // stored setting is the list index.
            UiPrefs.WALLPAPERS.forEachIndexed { i, (name, _) ->
                Chip(name, wallpaper == i) { UiPrefs.setWallpaper(i) }
            }
        }
        Text("Χρονόμετρο εξαφάνισης και προστασία από στιγμιότυπα ορίζονται ανά συνομιλία (κάρτα επαφής ή παρατεταμένο πάτημα στη λίστα).",
            color = hellasColors.textSecondary, fontSize = 12.sp)
    }
}

@Composable
fun BackupSettings() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The state object is kept apart from the delegate so that it can be handed to the import
    // loader, which receives a reference it can read and write.
    val pendingState = remember { mutableStateOf<String?>(null) }
    var pending by pendingState // "export" για εξαγωγή, αλλιώς επαναφορά
    // Holds the backup file contents between the file pick and the password confirmation.
    val importState = remember { mutableStateOf<ByteArray?>(null) }
    var importBytes by importState
    // Κωδικός εξαγωγής, ως χαρακτήρες, μέχρι να επιλεγεί ο προορισμός του αρχείου.
    var exportKey by remember { mutableStateOf<CharArray?>(null) }
    // The key is taken and cleared before the uri is checked. A cancelled save therefore also
    // drops the password characters.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val key = exportKey
        exportKey = null
        if (uri != null && key != null) {
            scope.launch { BackupExportReport(key, ctx, uri).report() }
        }
    }
    // OpenDocument gives a null uri on cancel, and then nothing is loaded.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { BackupImportLoader(ctx, uri, importState, pendingState).load() }
    }

    Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
        Text("Κρυπτογραφημένο με δικό σας κωδικό. Περιέχει τα κείμενα των συνομιλιών —" +
            " όχι συνημμένα ούτε κλειδιά κρυπτογράφησης (αυτά δεν μεταφέρονται ποτέ).",
            color = hellasColors.textSecondary, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.Top) {
            // Export opens the password dialog first. The destination file is chosen only after
            // the password is confirmed.
            TextButton(onClick = { pending = "export" }) { Text("Εξαγωγή αντιγράφου") }
            TextButton(onClick = { importLauncher.launch(arrayOf("*/*")) }) {
                Text("Επαναφορά αντιγράφου")
            }
        }
    }

    // key and confirm are remembered inside this block. Closing the dialog discards them, and the
    // next opening starts with empty fields.
    pending?.let { action ->
        var key by remember { mutableStateOf("") }
        var confirm by remember { mutableStateOf("") }
        // Any action other than "export" is treated as an import.
        val importing = action != "export"
        // Confirm needs a non-empty key for import. For export it needs at least 8 characters that
        // match the confirmation, so a 7-character key keeps the button disabled. Both dismiss
        // paths also clear importBytes, so old file contents are not reused.
        AlertDialog(
            onDismissRequest = { pending = null; importBytes = null },
            title = { Text(if (importing) "Κωδικός επαναφοράς" else "Κωδικός αντιγράφου") },
            text = {
                Column {
                    if (!importing) Text("Τουλάχιστον 8 χαρακτήρες. Χωρίς αυτόν το αντίγραφο ΔΕΝ ανοίγει.",
                        color = hellasColors.textSecondary, fontSize = 12.sp)
                    OutlinedTextField(value = key, onValueChange = { key = it },
                        label = { Text("Κωδικός") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true)
                    if (!importing) OutlinedTextField(value = confirm, onValueChange = { confirm = it },
                        label = { Text("Επιβεβαίωση κωδικού") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true)
                }
            },
            confirmButton = {
                TextButton(
                    enabled = if (importing) key.isNotEmpty() else key.length >= 8 && key == confirm,
                    onClick = {
                        val k = key.toCharArray()
                        pending = null
                        if (importing) {
                            // The bytes are taken and cleared before the coroutine starts. If
                            // nothing was loaded, null is passed on as it is.
                            val bytes = importBytes; importBytes = null
                            scope.launch { BackupImportReport(k, ctx, bytes).report() }
                        } else {
                            // The CreateDocument result arrives later in the launcher callback, so
                            // the key waits in exportKey until then.
                            exportKey = k
                            // Locale.US keeps the eight-digit yyyyMMdd stamp in ASCII digits
                            // whatever the device language.
                            val stamp = SimpleDateFormat("yyyyMMdd", Locale.US)
                                .format(Date())
                            exportLauncher.launch("see2p-backup-$stamp.hbk")
                        }
                    },
                ) { Text("Συνέχεια") }
            },
            dismissButton = { TextButton(onClick = { pending = null; importBytes = null }) { Text("Άκυρο") } },
            shape = RoundedCornerShape(24.dp),
        )
    }
}

/** Μια στρογγυλή ετικέτα επιλογής. */
@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The order of modifiers matters. The end padding sits outside the clip, so the 6dp gap is not
    // clickable. Clipping before background and clickable keeps both the fill and the ripple
    // inside the pill, and the inner padding counts as touch area. A 999dp radius rounds any chip
    // height into a full pill.
    Text(
        label,
        modifier = Modifier
            .padding(end = 6.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(
                if (selected) hellasColors.accent else hellasColors.surfaceAlt
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (selected) hellasColors.onAccent else hellasColors.textPrimary,
        fontSize = 13.sp,
    )
}

/** Φέρνει το αποθηκευμένο avatar σαν ImageBitmap (null αν δεν υπάρχει / λάθος). */
fun decodeAvatar(b64: String?): ImageBitmap? {
    // A missing avatar returns null without decoding anything.
    if (b64 == null) return null
    // runCatching turns invalid Base64 into null. When the bytes are not an image, decodeByteArray
    // returns null and the safe call passes that through.
    return runCatching {
        val bytes = Base64.getDecoder().decode(b64)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }.getOrNull()
}
