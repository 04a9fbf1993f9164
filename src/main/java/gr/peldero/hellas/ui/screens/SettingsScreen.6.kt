package gr.peldero.hellas.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.ui.components.RowDivider
import gr.peldero.hellas.ui.components.SettingRow
import gr.peldero.hellas.ui.components.presenceText
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun PrivacySecurityScreen(onBack: () -> Unit, onBlocked: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Null means the first load hasn't finished and shows the loading row. After any load it is a
    // list, possibly empty.
    var devices by remember { mutableStateOf<List<JSONObject>?>(null) }
    var status by remember { mutableStateOf<String?>(null) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var selectedName by remember { mutableStateOf<String?>(null) }

    suspend fun reload() {
        status = null
        runCatching { Hellas.api.myDevices() }
            .onSuccess { devices = it }
            .onFailure { status = it.errText(); if (devices == null) devices = emptyList() }
    }

    suspend fun unlinkDevice(deviceId: String) {
        runCatching { Hellas.api.revokeDevice(deviceId) }
            .onSuccess {
                reload()
                status = null
            }
            .onFailure { status = it.errText() }
    }

    @Composable fun overlays() {
        // The confirmation dialog is shown only while a device is selected. Dismiss and cancel
        // clear both the id and the name together.
        selectedId?.let { id ->
            AlertDialog(
                onDismissRequest = { selectedId = null; selectedName = null },
                title = { Text("Αφαίρεση έναν συσχετισμό;") },
                text = {
                    Text(
                        "Αφαίρεση της συσκευής \"${selectedName ?: ""}\"; Θα χρειαστεί να συνδεθείς " +
                            "ξανά από την άλλη συσκευή με νέο κωδικό.",
                    )
                },
                confirmButton = {
                    TextButton(
                        contentPadding = PaddingValues(vertical = 18.dp),
                        onClick = { selectedId?.let { scope.launch { unlinkDevice(it) } } },
                    ) { Text("Αφαίρεση", color = MaterialTheme.colorScheme.error) }
                },
                dismissButton = {
                    TextButton(contentPadding = PaddingValues(vertical = 18.dp),
                        onClick = { selectedId = null; selectedName = null }) { Text("Ακύρωση") }
                },
            )
        }
    }

    // The Unit key runs this load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    BackHandler(onBack = onBack)
    overlays()

    SettingsScaffold("Ιδιωτικότητα και ασφάλεια", "Συσκευές και αποκλεισμένα παιχνίδια", onBack) {
        SettingSection("Συνδεδεμένες συσκευές") {
            when {
                devices == null -> SettingRow(Icons.Rounded.PhoneAndroid, "Φόρτωση…",
                    subtitle = "Οι συνδεδεμένες συσκευές εμφανίζονται εδώ")
                // Tapping retries the load. The hint subtitle appears only when status holds an
                // error from the last load.
                devices!!.isEmpty() -> SettingRow(Icons.Rounded.PhoneAndroid, "Δεν βρέθηκαν συσκευές",
                    subtitle = if (status != null) "Ελέγξτε τη σύνδεση και δοκιμάστε ξανά" else null,
                    onClick = { scope.launch { reload() } })
                else -> devices!!.forEachIndexed { i, d ->
                    val current = d.optBoolean("current")
                    // optString yields "" when the key is absent. A blank name falls back to a
                    // generic label.
                    val id = d.optString("device_id")
                    val name = d.optString("name").ifBlank { "Συσκευή" }
                    // The row for the current device gets no remove button, so it can't be
                    // unlinked from this list.
                    SettingRow(
                        Icons.Rounded.PhoneAndroid,
                        name + (if (current) " · αυτή η συσκευή" else ""),
                        subtitle = platformLabel(d.optString("platform")) + " · " +
                            presenceText(d.optBoolean("online")),
                        trailing = {
                            if (!current) TextButton(
                                onClick = { selectedId = id; selectedName = name }) { Text("Αφαίρεση") }
                        },
                    )
                    // A divider goes only between rows, so three devices get two dividers.
                    if (i < devices!!.size - 1) RowDivider()
                }
            }
        }
        Text(
            "Οι συσκευές που συνδέονται με τον λογαριασμό σας και μπορούν να συμμετάσχουν στα " +
                "παιχνίδια. Για σύνδεση άλλης, άνοιξε στη νέα τον οδηγό και πρόβαλε στην παλιά τον " +
                "κωδικό συσχετισμού.",
            style = MaterialTheme.typography.bodySmall, color = NormalGray,
            modifier = Modifier.padding(horizontal = 4.dp),
        )

    }
}
