/*
 * Holds fixed composable lambdas for the attachment screens: Greek button labels, a send title and
 * a save icon, each built once and passed by reference. The ones typed with a RowScope receiver
 * only fit slots that supply a Row scope, such as button content; the plain ones fit any
 * composable slot.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ComposableSingletonsAttachments {
    
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Άκυρο")
    }
    
    internal val voiceMessageLabel: @Composable () -> Unit = {
        Text("🎙️ Φωνητικό μήνυμα")
    }
    
    internal val sendLocationTitle: @Composable () -> Unit = {
        Text("Αποστολή")
    }
    
    /**
     * Same text as sendLocationTitle, but the RowScope receiver means it only fits a Row-scoped
     * slot.
     */
    internal val sendLabel: @Composable RowScope.() -> Unit = {
        Text("Αποστολή")
    }
    
    /**
     * The tint is fixed to white, so the icon ignores the theme's content colour.
     */
    internal val saveIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Save,
            contentDescription = "Αποθήκευση",
            tint = Color.White
        )
    }
    
    internal val locationCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Ακύρωση")
    }
    
}
