/*
 * Pairs a reconnect action with the delay in milliseconds before it.
 */
package gr.peldero.hellas.transport

data class Plan(val action: ReconnectAction, val delayMs: Long)
