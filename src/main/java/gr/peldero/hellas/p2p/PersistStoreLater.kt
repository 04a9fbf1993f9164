/*
 * Despite the name, persists the store immediately through Hellas.persistStoreNow.
 */
package gr.peldero.hellas.p2p

internal fun persistStoreLater() { Hellas.persistStoreNow() }
