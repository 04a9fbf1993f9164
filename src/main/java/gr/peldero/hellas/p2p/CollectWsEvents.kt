/*
 * Hands every socket event to a WsEventCollector bound to the scope; collection never completes
 * normally.
 */
package gr.peldero.hellas.p2p

import kotlinx.coroutines.CoroutineScope

internal suspend fun collectWsEvents(scope: CoroutineScope): Nothing =
    Hellas.socket.events.collect(WsEventCollector(scope))
