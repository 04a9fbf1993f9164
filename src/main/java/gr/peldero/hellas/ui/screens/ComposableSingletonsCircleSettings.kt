package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable text lambdas for the circle settings screen: button
// labels and the titles and field labels of the add-member dialog.
object ComposableSingletonsCircleSettings {

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this lambda fits
     * only where a row-scoped slot is expected.
     */
    internal val addMemberButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "➕ Νέο μέλος")
    }

    internal val newMemberTitle: @Composable () -> Unit = {
        Text(text = "Νέο μέλος")
    }

    // Field labels of the add-member dialog: name, username, and the
    // optional number and password.
    internal val nameFieldLabel: @Composable () -> Unit = {
        Text(text = "Όνομα (π.χ. Μαρία Κ.)")
    }

    internal val usernameFieldLabel: @Composable () -> Unit = {
        Text(text = "Όνομα χρήστη (λατινικά, π.χ. maria.k)")
    }

    internal val numberFieldLabel: @Composable () -> Unit = {
        Text(text = "Αριθμός (προαιρετικά)")
    }

    /**
     * The minimum of 12 exists here only as text. Keep it in step with whatever length check the
     * password gets.
     */
    internal val passwordFieldLabel: @Composable () -> Unit = {
        Text(text = "Κωδικός (προαιρετικά, ≥ 12)")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Άκυρο")
    }

    internal val sendLinkLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Αποστολή συνδέσμου")
    }

}
