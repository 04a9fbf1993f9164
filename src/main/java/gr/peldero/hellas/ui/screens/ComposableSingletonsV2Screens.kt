/*
 * Holds one shared instance of each composable lambda that the screens pass into slots: icons, tab
 * titles, field labels, dialog titles and button contents. Each lambda is a val on a singleton
 * object, so every caller reuses the same instance instead of building a new lambda each time a
 * screen recomposes. Lambdas with a RowScope receiver fit Row-based slots such as button content,
 * and the others fit plain slots such as a label or title. No state is shared between them.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import gr.peldero.hellas.ui.theme.hellasColors

internal object ComposableSingletonsV2Screens {
    @JvmField
    val noActions: @Composable RowScope.() -> Unit = { }

    /**
     * The tint reads hellasColors each time the icon composes, so a theme change still reaches
     * this singleton. It passes a content description because no text sits beside it, while the
     * scan and share icons pass null because a Text follows them.
     */
    @JvmField
    val moreIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.MoreVert,
            contentDescription = "Περισσότερα",
            tint = hellasColors.textPrimary,
        )
    }

    @JvmField
    val signInTab: @Composable () -> Unit = { Text("Σύνδεση") }

    @JvmField
    val newAccountTab: @Composable () -> Unit = { Text("Νέος λογαριασμός") }

    @JvmField
    val loginLabel: @Composable () -> Unit = { Text("Αριθμός ή όνομα χρήστη") }

    @JvmField
    val passwordLabel: @Composable () -> Unit = { Text("Κωδικός") }

    /**
     * The RowScope receiver means this fits a button's content slot but cannot be passed where a
     * plain () -> Unit label is expected.
     */
    @JvmField
    val forgotPasswordLabel: @Composable RowScope.() -> Unit = { Text("Ξέχασα τον κωδικό") }

    @JvmField
    val inviteCodeLabel: @Composable () -> Unit = { Text("Κωδικός πρόσκλησης") }

    /**
     * Uses an 18 dp icon and an 8 dp gap, while shareContent uses 17 dp and 6 dp.
     */
    @JvmField
    val scanInviteContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.QrCodeScanner, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Σάρωση QR πρόσκλησης")
    }

    @JvmField
    val usernameLabel: @Composable () -> Unit = { Text("Όνομα χρήστη (αν ζητηθεί)") }

    @JvmField
    val displayNameLabel: @Composable () -> Unit = { Text("Εμφανιζόμενο όνομα (προαιρετικό)") }

    @JvmField
    val newPasswordLabel: @Composable () -> Unit = { Text("Κωδικός (12+ χαρακτήρες, προαιρετικό)") }

    @JvmField
    val inviteCloseLabel: @Composable RowScope.() -> Unit = { Text("Κλείσιμο") }

    @JvmField
    val dialpadTitle: @Composable () -> Unit = { Text("Πληκτρολόγιο") }

    @JvmField
    val inviteTitle: @Composable () -> Unit = { Text("Πρόσκληση χρήστη") }

    @JvmField
    val shareContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Share, null, modifier = Modifier.size(17.dp))
        Spacer(Modifier.width(6.dp))
        Text("Κοινοποίηση")
    }

    @JvmField
    val revokeLabel: @Composable RowScope.() -> Unit = { Text("Ανάκληση") }

    @JvmField
    val recoverTitle: @Composable () -> Unit = { Text("Ανάκτηση λογαριασμού") }

    @JvmField
    val recoverUsernameLabel: @Composable () -> Unit = { Text("Όνομα χρήστη") }

    @JvmField
    val recoveryCodeLabel: @Composable () -> Unit = { Text("Κωδικός ανάκτησης") }

    @JvmField
    val recoverPasswordLabel: @Composable () -> Unit = { Text("Νέος κωδικός (12+)") }

    @JvmField
    val setPasswordLabel: @Composable RowScope.() -> Unit = { Text("Ορισμός κωδικού") }

    @JvmField
    val recoverCancelLabel: @Composable RowScope.() -> Unit = { Text("Άκυρο") }

    @JvmField
    val recoveryCodesTitle: @Composable () -> Unit = { Text("Κωδικοί ανάκτησης") }

    @JvmField
    val currentPasswordLabel: @Composable () -> Unit = { Text("Τρέχων κωδικός") }

    @JvmField
    val generateLabel: @Composable RowScope.() -> Unit = { Text("Δημιουργία") }

    @JvmField
    val copyLabel: @Composable RowScope.() -> Unit = { Text("Αντιγραφή") }

    /**
     * Draws the same text as inviteCloseLabel but is a separate instance, so either one can change
     * without affecting the other.
     */
    @JvmField
    val recoveryCloseLabel: @Composable RowScope.() -> Unit = { Text("Κλείσιμο") }
}
