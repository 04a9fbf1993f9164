package gr.peldero.hellas.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import gr.peldero.hellas.ui.theme.SeeGradient
import gr.peldero.hellas.ui.theme.hellasColors

/** Κύκλος με μονόγραμμα· χρώμα 0 = από την [AvatarPalette] με σπόρο το [id]. */
@Composable
fun Avatar(monogram: String, color: Long = 0L, onColor: Long = 0L, size: Dp = 40.dp, id: String = "") {
    val bg = if (color == 0L) AvatarPalette.colorFor(id.ifBlank { monogram }) else color
    Box(
        Modifier.size(size).clip(CircleShape).background(Color(bg)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            monogram.uppercase(), color = if (onColor == 0L) Color.White else Color(onColor),
            fontWeight = FontWeight.SemiBold, fontSize = (size.value * 0.38f).sp, maxLines = 1,
        )
    }
}

/** Διάλογος επιβεβαίωσης· η επιβεβαίωση καλεί onConfirm και μετά onDismiss. */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    destructive: Boolean = false,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = hellasColors
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = {
            TextButton(onClick = { onConfirm(); onDismiss() }) {
                Text(confirmLabel, color = if (destructive) c.danger else c.accent, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsComponents.cancelLabel) },
        containerColor = c.surface, titleContentColor = c.textPrimary, textContentColor = c.textSecondary,
    )
}

/** Κενή λίστα: εικονίδιο, τίτλος, κείμενο και έως δύο ενέργειες. */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    text: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    action2Label: String? = null,
    onAction2: (() -> Unit)? = null,
) {
    val c = hellasColors
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(72.dp).clip(CircleShape).background(seeBrush(0.16f)), contentAlignment = Alignment.Center) {
            Icon(icon, null, tint = c.accent, modifier = Modifier.size(34.dp))
        }
        Spacer(Modifier.height(16.dp))
        Text(title, color = c.textPrimary, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(text, color = c.textSecondary, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(18.dp))
            Button(onClick = onAction, colors = ButtonDefaults.buttonColors(containerColor = c.accent, contentColor = c.onAccent)) {
                Text(actionLabel)
            }
        }
        if (action2Label != null && onAction2 != null) {
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onAction2) { Text(action2Label, color = c.accent) }
        }
    }
}

/** Λωρίδα σφάλματος. */
@Composable
fun ErrorBanner(text: String) {
    val c = hellasColors
    Text(
        text, color = c.danger, style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp)).background(c.danger.copy(alpha = 0.12f))
            .padding(horizontal = 14.dp, vertical = 10.dp),
    )
}

/** Διαχωριστικό ανάμεσα σε γραμμές ρυθμίσεων, με εσοχή όσο το εικονίδιο. */
@Composable
fun RowDivider() {
    HorizontalDivider(Modifier.padding(start = 52.dp), color = hellasColors.divider)
}

/** Πεδίο αναζήτησης. */
@Composable
fun SearchField(value: String, onChange: (String) -> Unit, placeholder: String) {
    val c = hellasColors
    OutlinedTextField(
        value, onChange,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        placeholder = { Text(placeholder, color = c.textSecondary) },
        leadingIcon = { Icon(Icons.Rounded.Search, null, tint = c.textSecondary) },
        singleLine = true,
        shape = RoundedCornerShape(24.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = c.surfaceAlt, unfocusedContainerColor = c.surfaceAlt,
            focusedBorderColor = c.accent, unfocusedBorderColor = Color.Transparent,
            focusedTextColor = c.textPrimary, unfocusedTextColor = c.textPrimary,
        ),
    )
}

/** Γραμμή ρύθμισης· χωρίς onClick είναι μόνο ενημερωτική. */
@Composable
fun SettingRow(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val c = hellasColors
    Row(
        Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = c.accent, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = c.textPrimary, fontSize = 15.sp)
            if (subtitle != null) Text(subtitle, color = c.textSecondary, fontSize = 13.sp)
        }
        if (trailing != null) trailing()
    }
}

/** Ενότητα ρυθμίσεων: τίτλος και κάρτα. */
@Composable
fun SettingSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    val c = hellasColors
    Column(Modifier.fillMaxWidth()) {
        Text(
            title, color = c.textSecondary, style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(start = 6.dp, bottom = 6.dp),
        )
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(c.surface), content = content)
    }
}

fun presenceText(online: Boolean): String = if (online) "Σε σύνδεση" else "Εκτός σύνδεσης"

/** Η διαβάθμιση της μάρκας (κυανό → μπλε → βιολετί) με διαφάνεια. */
fun seeBrush(alpha: Float): Brush = Brush.linearGradient(SeeGradient.map { it.copy(alpha = alpha) })

/** Στρογγυλό κουμπί κλήσης με ετικέτα· active = ενεργή κατάσταση (π.χ. σίγαση). */
@Composable
fun CallRoundButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    active: Boolean = false,
    danger: Boolean = false,
    size: Dp = 56.dp,
) {
    val c = hellasColors
    val bg = when {
        danger -> c.hangup
        active -> c.callText
        else -> c.callText.copy(alpha = 0.16f)
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Box(
            Modifier.size(size).clip(CircleShape).background(bg).clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, label, tint = if (active && !danger) c.callBottom else Color.White, modifier = Modifier.size(size * 0.45f))
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = c.callSub, fontSize = 11.sp, maxLines = 1)
    }
}

/** Η κάτω μπάρα των καρτελών· badges = πλήθος ανά καρτέλα (0 = χωρίς σήμα). */
@Composable
fun SeeNavBar(active: SeeTab, onNav: (SeeTab) -> Unit, badges: Map<SeeTab, Int> = emptyMap()) {
    val c = hellasColors
    NavigationBar(containerColor = c.surface) {
        SeeTab.entries.forEach { tab ->
            val n = badges[tab] ?: 0
            NavigationBarItem(
                selected = tab == active,
                onClick = { onNav(tab) },
                icon = {
                    BadgedBox(badge = { if (n > 0) Badge { Text("$n") } }) { Icon(tab.icon, null) }
                },
                label = { Text(tab.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = c.accent, selectedTextColor = c.accent,
                    unselectedIconColor = c.textSecondary, unselectedTextColor = c.textSecondary,
                    indicatorColor = c.accent.copy(alpha = 0.14f),
                ),
            )
        }
    }
}
