/*
 * Collector that writes each received state string into Hellas._ws.
 */
package gr.peldero.hellas.p2p

import kotlinx.coroutines.flow.FlowCollector

internal val WsStateCollector = FlowCollector<String> { v -> Hellas._ws.value = v }
