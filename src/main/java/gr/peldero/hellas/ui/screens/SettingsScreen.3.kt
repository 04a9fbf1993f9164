package gr.peldero.hellas.ui.screens

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Dialpad
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import gr.peldero.hellas.net.Session
import gr.peldero.hellas.ui.components.RowDivider
import gr.peldero.hellas.ui.components.SettingRow
import gr.peldero.hellas.ui.theme.HellasColors

/**
 * These helpers only read or write the state passed in. Each write recomposes whatever reads that
 * state.
 */
private fun isFirstToggleOn(state: MutableState<Boolean>) = state.value

private fun setFirstToggle(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun isSecondToggleOn(state: MutableState<Boolean>) = state.value

private fun setSecondToggle(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun isThirdToggleOn(state: MutableState<Boolean>) = state.value

private fun setThirdToggle(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun getSettingsText(state: MutableState<String>) = state.value

private fun isCopiedFlagSet(state: MutableState<Boolean>) = state.value

private fun setCopiedFlag(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

/**
 * With no session, the name row shows the placeholder and the ID row shows and copies an empty
 * string. The copied flag is only ever set to true here and never cleared, so the subtitle keeps
 * saying "copied" until the caller resets it. Tapping the recovery row only sets
 * recoveryCodesVisible to true; hiding it again is up to the caller.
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
    RowDivider()

    // Recovery codes
    SettingRow(
        icon = Icons.Rounded.Key,
        title = "Κωδικοί ανάκτησης λογαριασμού",
        subtitle = "Για επαναφορά αν ξεχάσετε τον κωδικό",
        onClick = { setThirdToggle(recoveryCodesVisible, true) },
    )
}

/**
 * Navigation is left to the caller's onClick; this row holds no state of its own.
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
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity. Without it
        // startActivity throws, runCatching swallows the error and no screen opens.
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
