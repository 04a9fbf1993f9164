/*
 * Each label is one stored lambda, so every caller gets the same instance.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared composable text lambdas for the contacts screen's text buttons.
object ComposableSingletonsContactsScreen {

    /**
     * The RowScope receiver fits a button's row content slot, and semibold weight sets this label
     * apart from the retry label.
     */
    internal val inviteFriendLinkLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Πρόσκληση φίλου με σύνδεσμο",
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Uses the default text weight.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Δοκιμή ξανά")
    }

}
