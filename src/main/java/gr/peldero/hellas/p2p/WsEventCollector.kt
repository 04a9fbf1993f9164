/*
 * Passes each socket event to Hellas.onWs, logging any thrown error by class name only.
 */
package gr.peldero.hellas.p2p

import android.util.Log
import gr.peldero.hellas.net.WsEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class WsEventCollector(private val scope: CoroutineScope): FlowCollector<WsEvent> {

    override suspend fun emit(value: WsEvent) {
        // Catching here keeps one failing event from ending the whole collection.
        try { Hellas.onWs(value) } catch (e: Throwable) {
            Log.w("HellasV2", "ws event: ${e.javaClass.simpleName}")
        }
    }
}
