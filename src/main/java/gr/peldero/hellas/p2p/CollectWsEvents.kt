package gr.peldero.hellas.p2p

import kotlinx.coroutines.CoroutineScope

/**
 * Suspends for as long as the events flow keeps emitting.
 */
private suspend fun collectWsEvents(scope: CoroutineScope) =
    Hellas.socket.events.collect(WsEventCollector(scope))
