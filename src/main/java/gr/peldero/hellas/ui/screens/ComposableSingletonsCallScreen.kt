package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receivers mean these lambdas fit only slots that supply a RowScope, such as button
 * content; the others fit any composable slot.
 */
object ComposableSingletonsCallScreen {
    
    internal val `lambda$1570275951`: @Composable () -> Unit = {
        Text("Απόρριψη με μήνυμα")
    }
    
    internal val `lambda$176740542`: @Composable () -> Unit = {
        Text("Δικό σας μήνυμα")
    }
    
    internal val `lambda$-1270241578`: @Composable RowScope.() -> Unit = {
        Text("Αποστολή & απόρριψη")
    }
    
    internal val `lambda$624092308`: @Composable RowScope.() -> Unit = {
        Text("Άκυρο")
    }
    
}
