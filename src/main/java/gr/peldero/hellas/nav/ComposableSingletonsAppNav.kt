/*
 * Holds composable lambdas built once and reused: a spinner row showing the live dial status from
 * Hellas, and two plain text labels whose RowScope receiver fits row-scoped slots.
 */
package gr.peldero.hellas.nav

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import gr.peldero.hellas.p2p.Hellas

/**
 * Σταθερά composable περιεχόμενα του AppNav.
 */
internal object ComposableSingletonsAppNav {
    /** Ένδειξη προόδου με την τρέχουσα κατάσταση σύνδεσης (dialStatus). */
    val dialingContent: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 14dp end padding keeps the 22dp spinner apart from the status text beside it.
            CircularProgressIndicator(
                Modifier
                    .padding(end = 14.dp)
                    .size(22.dp),
                strokeWidth = 2.dp
            )
            // collectAsState subscribes to the dialStatus flow, so the Text recomposes whenever
            // the status changes.
            val status by Hellas.dialStatus.collectAsState()
            // A null status falls back to the fixed connecting message.
            Text(
                status ?: "Σύνδεση με τη συσκευή του παραλήπτη…"
            )
        }
    }

    /**
     * The RowScope receiver lets this be passed where row-scoped content is expected, such as a
     * button's content slot.
     */
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Ακύρωση")
    }

    val okLabel: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
}
