/*
 * Copies every socket state emission into Hellas._ws, suspending forever.
 */
package gr.peldero.hellas.p2p

internal suspend fun collectSocketState(): Nothing = Hellas.socket.state.collect(WsStateCollector)
