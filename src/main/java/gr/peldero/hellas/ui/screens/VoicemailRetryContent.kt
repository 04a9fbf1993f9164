/*
 * Lays out a refresh icon, a 6 dp gap and the retry label; as a RowScope extension it can only run
 * inside row content.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.VoicemailRetryContent() {
    // A null description leaves the icon unannounced, so the label carries the meaning.
    Icon(Icons.Rounded.Refresh, null)
    Spacer(Modifier.width(6.dp))
    Text("Δοκιμή ξανά")
}
