/*
 * Initializes RtcFactory with Hellas.app, and runCatching swallows any exception it throws.
 */
package gr.peldero.hellas.p2p

internal fun prewarmCallInit() { runCatching { RtcFactory.initialize(Hellas.app) } }
