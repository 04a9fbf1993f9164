package gr.peldero.hellas.p2p

/**
 * Despite the name, this calls persistStoreNow at once, with no delay.
 */
private fun persistStoreLater() { Hellas.persistStoreNow() }
