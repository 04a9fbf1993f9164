/*
 * Holds the call screen's reject-with-message dialog pieces as stored composable lambdas: a title,
 * a custom-message label, and Row-scoped labels for the confirm and cancel buttons.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsCallScreen {
    
    internal val rejectWithMessageTitle: @Composable () -> Unit = {
        Text("Απόρριψη με μήνυμα")
    }
    
    internal val customMessageLabel: @Composable () -> Unit = {
        Text("Δικό σας μήνυμα")
    }
    
    internal val sendAndRejectLabel: @Composable RowScope.() -> Unit = {
        Text("Αποστολή & απόρριψη")
    }
    
    /**
     * Same text as the attachments cancelLabel, but each object keeps its own instance.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Άκυρο")
    }
    
}
