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
@Suppress("ktlint:standard:backing-property-naming", "ktlint:standard:property-naming")
internal object ComposableSingletonsChatListScreen {
    internal val `lambda$-346598383`: @Composable () -> Unit =
        {
            Text("Νέα συνομιλία")
        }

    /**
     * A null contentDescription makes accessibility services skip this icon, so it has no spoken
     * label of its own.
     */
    internal val `lambda$1907693808`: @Composable () -> Unit =
        {
            Icon(imageVector = Icons.Rounded.Edit, contentDescription = null)
        }

    /**
     * RowScope receivers let these lambdas fill row-shaped content slots, such as button labels.
     */
    internal val `lambda$1562289805`: @Composable RowScope.() -> Unit =
        {
            Text("Κλείσιμο")
        }

    internal val `lambda$-2139021127`: @Composable RowScope.() -> Unit =
        {
            Text("⬆  Πάνω")
        }

    internal val `lambda$1001761762`: @Composable RowScope.() -> Unit =
        {
            Text("⬇  Κάτω")
        }

    internal val `lambda$1144429940`: @Composable RowScope.() -> Unit =
        {
            Text("Άκυρο")
        }

    internal val `lambda$-1419531825`: @Composable () -> Unit =
        {
            Text("Αφαίρεση από τη λίστα;")
        }

    internal val `lambda$-2068729069`: @Composable RowScope.() -> Unit =
        {
            Text("Άκυρο")
        }

    internal val `lambda$-337723538`: @Composable () -> Unit =
        {
            Text("Εκκαθάριση συνομιλίας;")
        }

    internal val `lambda$1216143472`: @Composable RowScope.() -> Unit =
        {
            Text("Κλείσιμο")
        }

    internal val `lambda$-2095094281`: @Composable () -> Unit =
        {
            Text("★ Σημαντικά μηνύματα")
        }

    internal val `lambda$888784117`: @Composable RowScope.() -> Unit =
        {
            Text("Άκυρο")
        }

    internal val `lambda$1221427255`: @Composable RowScope.() -> Unit =
        {
            Text("Άνοιγμα")
        }

    internal val `lambda$-968706992`: @Composable () -> Unit =
        {
            Text("Νέα συνομιλία")
        }

    internal val `lambda$-1831631329`: @Composable () -> Unit =
        {
            Text("Αριθμός")
        }

    internal val `lambda$-1694351262`: @Composable () -> Unit =
        {
            Text("Ο κωδικός QR μου")
        }

    internal val `lambda$-521026167`: @Composable RowScope.() -> Unit =
        {
            Text("Κλείσιμο")
        }
}
