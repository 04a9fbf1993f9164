package gr.peldero.hellas.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import gr.peldero.hellas.AppUpdater
import gr.peldero.hellas.UpdateCheck
import gr.peldero.hellas.ui.components.RowDivider
import gr.peldero.hellas.ui.components.SettingRow
import gr.peldero.hellas.ui.theme.HellasColors
import kotlinx.coroutines.launch

// Update and app-info rows of the settings home section, and the danger-coloured button below them.
@Composable
private fun ColumnScope.SettingsUpdateSection(
    context: Context,
    versionName: MutableState<String>,
) {
    // A blank version name shows a dash, so the line never reads as an empty version.
    SettingRow(
        icon = Icons.Rounded.Info,
        title = "SEE2P",
        subtitle = "Έκδοση ${versionName.value.ifBlank { "—" }} · REAL PEOPLE. REAL CONNECTION.",
    )
    RowDivider()
    // A null status falls back to the tap prompt, and any new status replaces the subtitle on
    // recomposition.
    val status by AppUpdater.status.collectAsState()
    // This scope is cancelled when the section leaves composition, so a check still running at
    // that point is cancelled with it.
    val scope = rememberCoroutineScope()
    SettingRow(
        icon = Icons.Rounded.SystemUpdate,
        title = "Έλεγχος για ενημέρωση",
        subtitle = status ?: "Πατήστε για έλεγχο και εγκατάσταση τώρα",
        onClick = {
            scope.launch {
                // An Available result shows no toast from this row; only up-to-date and failed
                // results are reported here, and failures stay on screen longer.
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

/**
 * Tapping only sets the caller-owned flag to open the confirmation dialog; nothing is deleted from
 * here.
 */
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
