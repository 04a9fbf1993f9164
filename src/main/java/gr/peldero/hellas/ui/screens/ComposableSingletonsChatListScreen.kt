/*
 * Holds the fixed labels, titles and new-chat button icon of the conversation list screen as
 * composable lambda values, which that screen imports under the alias S. None of them captures
 * anything, so each instance is created once with the object and reused by every composition.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Not named `ComposableSingletons$ChatListScreenKt`: the Compose compiler generates that class
 * for ChatListScreen.kt itself.
 */
internal object ComposableSingletonsChatListScreen {
    /**
     * Text of the new-chat floating button; its icon is the next val.
     */
    internal val newChatFabText: @Composable () -> Unit =
        {
            Text("Νέα συνομιλία")
        }

    /**
     * A null contentDescription makes accessibility services skip this icon, so it has no spoken
     * label of its own.
     */
    internal val newChatFabIcon: @Composable () -> Unit =
        {
            Icon(imageVector = Icons.Rounded.Edit, contentDescription = null)
        }

    /**
     * RowScope receivers let these lambdas fill row-shaped content slots, such as button labels.
     */
    internal val menuCloseLabel: @Composable RowScope.() -> Unit =
        {
            Text("Κλείσιμο")
        }

    /**
     * Labels of the up and down buttons in the long-press menu.
     */
    internal val moveUpLabel: @Composable RowScope.() -> Unit =
        {
            Text("⬆  Πάνω")
        }

    internal val moveDownLabel: @Composable RowScope.() -> Unit =
        {
            Text("⬇  Κάτω")
        }

    /**
     * The three identical cancel labels are separate vals, one each for the remove, clear and
     * new-chat dialogs, so changing one leaves the others as they are.
     */
    internal val removeCancelLabel: @Composable RowScope.() -> Unit =
        {
            Text("Άκυρο")
        }

    /**
     * Titles take no RowScope because AlertDialog's title slot is a plain composable lambda.
     */
    internal val removeTitle: @Composable () -> Unit =
        {
            Text("Αφαίρεση από τη λίστα;")
        }

    internal val clearCancelLabel: @Composable RowScope.() -> Unit =
        {
            Text("Άκυρο")
        }

    internal val clearTitle: @Composable () -> Unit =
        {
            Text("Εκκαθάριση συνομιλίας;")
        }

    internal val starredCloseLabel: @Composable RowScope.() -> Unit =
        {
            Text("Κλείσιμο")
        }

    internal val starredTitle: @Composable () -> Unit =
        {
            Text("★ Σημαντικά μηνύματα")
        }

    internal val newChatCancelLabel: @Composable RowScope.() -> Unit =
        {
            Text("Άκυρο")
        }

    internal val openLabel: @Composable RowScope.() -> Unit =
        {
            Text("Άνοιγμα")
        }

    internal val newChatTitle: @Composable () -> Unit =
        {
            Text("Νέα συνομιλία")
        }

    /**
     * Label of the number field in the new-chat dialog.
     */
    internal val numberLabel: @Composable () -> Unit =
        {
            Text("Αριθμός")
        }

    internal val myQrTitle: @Composable () -> Unit =
        {
            Text("Ο κωδικός QR μου")
        }

    /**
     * Confirm button of the my-QR dialog, which only closes it.
     */
    internal val myQrCloseLabel: @Composable RowScope.() -> Unit =
        {
            Text("Κλείσιμο")
        }
}
