package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.ui.components.ConfirmDialog
import gr.peldero.hellas.ui.components.ErrorBanner
import gr.peldero.hellas.ui.components.RowDivider
import gr.peldero.hellas.ui.components.SettingRow
import gr.peldero.hellas.ui.components.SettingSection
import gr.peldero.hellas.ui.theme.hellasColors
import org.json.JSONObject

@Composable
private fun PrivacySecurityScreen(onBack: () -> Unit) {
    val ext = hellasColors
    val scope = rememberCoroutineScope()
    // Null means the list has not loaded yet, which is kept apart from an empty list.
    val devices = remember { mutableStateOf<List<JSONObject>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val pendingDevice = remember { mutableStateOf<String?>(null) }
    val pendingRevoke = remember { mutableStateOf<String?>(null) }
    val keystore = remember { mutableStateOf("") }
    // Keyed on Unit, so the keystore check and the device load run once each time this screen
    // enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        keystore.value = keystoreLabel(Hellas.keystoreLevel())
        reloadDevices(devices, error)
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
            item { PrivacyExtraSection() }
            item { SettingSection("Συνδεδεμένες συσκευές και συνεδρίες") { devicesSection(scope, devices, error, pendingRevoke, pendingDevice, this) } }
            // The banner item exists only while an error is set, so the list has no empty slot
            // otherwise.
            error.value?.let { msg -> item { ErrorBanner(msg) } }
            item { PrivacyFooterNote() }
            item { PrivacyFooterEnd() }
        }
    }
    // The confirm dialog shows while a device name is pending. Dismissing clears both the name and
    // the revoke target, so a later confirm cannot act on a stale choice.
    pendingDevice.value?.let { name ->
        ConfirmDialog(
            title = "Ανάκληση συσκευής;",
            message = "Η συσκευή «$name» θα αποσυνδεθεί και δεν θα λαμβάνει πια μηνύματα ή κλήσεις.",
            confirmLabel = "Ανάκληση",
            onConfirm = { confirmRevoke(scope, pendingRevoke, error, devices) },
            onDismiss = { pendingDevice.value = null; pendingRevoke.value = null },
            destructive = true,
        )
    }
}
