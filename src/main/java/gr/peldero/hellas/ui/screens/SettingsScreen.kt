package gr.peldero.hellas.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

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
    // Held with remember, so it is lost on configuration change and the home screen shows again.
    var showPrivacy by remember { mutableStateOf(false) }
    // Back is intercepted only while the privacy screen is open, so it returns to the settings
    // home; otherwise back falls through to outer handlers.
    BackHandler(enabled = showPrivacy) { showPrivacy = false }
    // Only one of the two screens is composed at a time.
    if (showPrivacy) PrivacySecurityScreen(onBack = { showPrivacy = false })
    else SettingsHome(onBack = onBack, onPrivacy = { showPrivacy = true })
}
