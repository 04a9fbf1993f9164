/*
 * Provides one shared row lambda for the safety number screen that pairs a verified-user icon with
 * confirmation text.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon has no content description, so screen readers rely on the text that follows. The 8 dp
 * spacer keeps that text clear of the 18 dp icon.
 */
internal val verifiedNumberContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.VerifiedUser, contentDescription = null, modifier = Modifier.size(18.dp))
    androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
    Text("Επιβεβαίωσα τον νέο αριθμό")
}
