/*
 * Fetches a Turn from the API, returning null if the call throws.
 */
package gr.peldero.hellas.p2p

import gr.peldero.hellas.net.Turn

internal suspend fun prewarmTurn(): Turn? = runCatching { Hellas.api.turn() }.getOrNull()
