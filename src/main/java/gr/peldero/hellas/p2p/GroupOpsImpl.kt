/*
 * Adapts Mls to GroupOps by unpacking each Mls result into a Pair or Triple of its fields, except
 * join, whose result is returned as Mls gives it.
 */
package gr.peldero.hellas.p2p

import gr.peldero.hellas.crypto.Mls

/** [GroupOps] that forwards to [Mls]. */
class GroupOpsImpl : GroupOps {
    override suspend fun create(peerKp: String, peerIdentity: String, peerCred: String): Pair<String, String> {
        // Callers rely on the order: the group comes first and the welcome second.
        val g = Mls.create(peerKp, peerIdentity, peerCred); return g.group to g.welcome
    }
    override suspend fun join(welcome: String, peerIdentity: String, peerCred: String) = Mls.join(welcome, peerIdentity, peerCred)
    /**
     * As in remove, the commit comes first and the epoch second.
     */
    override suspend fun update(group: String): Pair<String, Long> { val c = Mls.update(group); return c.commit to c.epoch }
    override suspend fun remove(group: String): Pair<String, Long> { val c = Mls.remove(group); return c.commit to c.epoch }
    override suspend fun epoch(group: String): Triple<Long, Boolean, List<String>> {
        // The components are the epoch, the active flag and the members, in that order.
        val e = Mls.epoch(group); return Triple(e.epoch, e.active, e.members)
    }
}
