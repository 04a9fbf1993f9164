/*
 * Takes each incoming signal object and records a peer H.265-only request on the engine. It then
 * hands the parsed signal, the iceRestart flag and rs (0 when absent) to handleSignal, unless the
 * engine is closed.
 */
package gr.peldero.hellas.call

import android.util.Log

import gr.peldero.hellas.net.P2PSignal

import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

/** Παραλαβή εισερχόμενου σήματος (με έλεγχο `h265only`). */
internal class PollSignalsCollector(
    private val engine: P2PCallEngine,
) : FlowCollector<JSONObject> {
    // Ο καλών ζήτησε ρητά ΜΟΝΟ H.265.
    override suspend fun emit(value: JSONObject) {
        // The flag only ever switches on here; later messages without h265only never clear it.
        if (value.optBoolean("h265only") && !engine.peerH265Only) {
            engine.peerH265Only = true
            Log.i("HellasP2P", "ο καλών ζητά ΜΟΝΟ H.265")
        }
        if (!engine.closed) {
            engine.handleSignal(P2PSignal.parse(value), value.optBoolean("iceRestart"), value.optInt("rs", 0))
        }
    }
}
