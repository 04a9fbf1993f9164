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

/**
 * Each lambda here captures nothing, so one shared instance serves every call site. A stable
 * instance lets Compose skip recomposing a slot whose content lambda is unchanged.
 */
internal object ComposableSingletonsV2Screens {
    /**
     * The empty body still satisfies a RowScope content slot, which then draws nothing.
     */
    @JvmField
    val `lambda-1`: @Composable RowScope.() -> Unit = { }

    /**
     * The icon tint comes from hellasColors when the lambda runs, not when it is created, so it
     * follows the current theme.
     */
    @JvmField
    val `lambda-2`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.MoreVert,
            contentDescription = "Περισσότερα",
            tint = hellasColors.textPrimary,
        )
    }

    @JvmField
    val `lambda-3`: @Composable () -> Unit = { Text("Σύνδεση") }

    @JvmField
    val `lambda-4`: @Composable () -> Unit = { Text("Νέος λογαριασμός") }

    @JvmField
    val `lambda-5`: @Composable () -> Unit = { Text("Αριθμός ή όνομα χρήστη") }

    @JvmField
    val `lambda-6`: @Composable () -> Unit = { Text("Κωδικός") }

    @JvmField
    val `lambda-7`: @Composable RowScope.() -> Unit = { Text("Ξέχασα τον κωδικό") }

    @JvmField
    val `lambda-8`: @Composable () -> Unit = { Text("Κωδικός πρόσκλησης") }

    /**
     * The icon has a null contentDescription because the Text beside it already names the action.
     * The 8.dp spacer keeps the icon off the label.
     */
    @JvmField
    val `lambda-9`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.QrCodeScanner, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Σάρωση QR πρόσκλησης")
    }

    @JvmField
    val `lambda-10`: @Composable () -> Unit = { Text("Όνομα χρήστη (αν ζητηθεί)") }

    @JvmField
    val `lambda-11`: @Composable () -> Unit = { Text("Εμφανιζόμενο όνομα (προαιρετικό)") }

    @JvmField
    val `lambda-12`: @Composable () -> Unit = { Text("Κωδικός (12+ χαρακτήρες, προαιρετικό)") }

    @JvmField
    val `lambda-13`: @Composable RowScope.() -> Unit = { Text("Κλείσιμο") }

    @JvmField
    val `lambda-14`: @Composable () -> Unit = { Text("Πληκτρολόγιο") }

    @JvmField
    val `lambda-15`: @Composable () -> Unit = { Text("Πρόσκληση χρήστη") }

    /**
     * This uses a 17.dp icon and 6.dp gap, slightly tighter than the scanner button's 18.dp and
     * 8.dp.
     */
    @JvmField
    val `lambda-16`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Share, null, modifier = Modifier.size(17.dp))
        Spacer(Modifier.width(6.dp))
        Text("Κοινοποίηση")
    }

    @JvmField
    val `lambda-17`: @Composable RowScope.() -> Unit = { Text("Ανάκληση") }

    @JvmField
    val `lambda-18`: @Composable () -> Unit = { Text("Ανάκτηση λογαριασμού") }

    @JvmField
    val `lambda-19`: @Composable () -> Unit = { Text("Όνομα χρήστη") }

    @JvmField
    val `lambda-20`: @Composable () -> Unit = { Text("Κωδικός ανάκτησης") }

    @JvmField
    val `lambda-21`: @Composable () -> Unit = { Text("Νέος κωδικός (12+)") }

    @JvmField
    val `lambda-22`: @Composable RowScope.() -> Unit = { Text("Ορισμός κωδικού") }

    @JvmField
    val `lambda-23`: @Composable RowScope.() -> Unit = { Text("Άκυρο") }

    @JvmField
    val `lambda-24`: @Composable () -> Unit = { Text("Κωδικοί ανάκτησης") }

    @JvmField
    val `lambda-25`: @Composable () -> Unit = { Text("Τρέχων κωδικός") }

    @JvmField
    val `lambda-26`: @Composable RowScope.() -> Unit = { Text("Δημιουργία") }

    @JvmField
    val `lambda-27`: @Composable RowScope.() -> Unit = { Text("Αντιγραφή") }

    @JvmField
    val `lambda-28`: @Composable RowScope.() -> Unit = { Text("Κλείσιμο") }
}
