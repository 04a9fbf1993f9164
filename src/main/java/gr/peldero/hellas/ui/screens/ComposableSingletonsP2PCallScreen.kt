package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Button labels of the incoming-call content: answer (holding the current
// call) and reject.
object ComposableSingletonsP2PCallScreen {
    internal val answerHoldCurrentLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Απάντηση · αναμονή τρέχουσας")
    }

    /**
     * White is fixed rather than taken from the theme, so it must stay legible on the reject
     * button's container color.
     */
    internal val rejectLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Απόρριψη", color = Color.White)
    }
}
