package gr.peldero.hellas.p2p

// Group operations: create a group, join from a welcome, read the epoch,
// remove and update.
interface GroupOps {
    /**
     * Every operation suspends, so callers need a coroutine or another suspend function.
     */
    suspend fun create(peerKp: String, peerIdentity: String, peerCred: String): Pair<String, String>
    suspend fun join(welcome: String, peerIdentity: String, peerCred: String): String
    suspend fun epoch(group: String): Triple<Long, Boolean, List<String>>
    suspend fun remove(group: String): Pair<String, Long>
    suspend fun update(group: String): Pair<String, Long>
}
