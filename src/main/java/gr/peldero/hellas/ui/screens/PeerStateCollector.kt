/*
 * Mirrors each emitted peer state into Compose state, and ends the primary leg when the peer has
 * sent bye.
 */
package gr.peldero.hellas.ui.screens

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

import gr.peldero.hellas.call.P2PState

import kotlinx.coroutines.flow.FlowCollector

class PeerStateCollector(
    private val legs: CallLegs,
    private val ctx: Context,
    private val peerName: String,
    private val state: MutableState<P2PState>,
    private val onHangup: () -> Unit,
) : FlowCollector<P2PState> {
    override suspend fun emit(st: P2PState) {
        state.value = st
        // Skipped once primaryEnded is true, so a bye flag that stays set in later states only
        // triggers teardown while the primary leg is live; a "busy" reason first shows a toast
        // naming the peer.
        if (st.byeReceived && !legs.primaryEnded.value) {
            Log.i("HellasP2P", "bye → τερματισμός")
            if (st.byeReason == "busy") {
                Toast.makeText(ctx, "Ο/Η $peerName μιλάει σε άλλη κλήση", Toast.LENGTH_LONG).show()
            }
            primaryGone(legs, onHangup)
        }
    }
}
