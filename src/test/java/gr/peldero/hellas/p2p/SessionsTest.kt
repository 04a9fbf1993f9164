/*
 * Tests the Sessions group bookkeeping against a second native engine handle that plays the peer
 * device, and against a key directory stubbed from a local map. joined() resets the local Mls
 * state, inits it as dev-b, has the peer create a group from one of our key packages, and passes
 * the welcome to onWelcome, so each test starts with one joined group. The first test covers
 * credential pinning and the block on a changed key. The second covers rotation turns by epoch
 * parity, pending commits and revocation.
 */
package gr.peldero.hellas.p2p

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import gr.peldero.hellas.crypto.Mls
import gr.peldero.hellas.crypto.StateVault
import gr.peldero.hellas.mlspoc.MlsNative
import gr.peldero.hellas.net.Claimed
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use calls StateVault.get(ctx) again; the reloaded Sessions in the first
     * test reads the same vault through it.
     */
    private val vault get() = StateVault.get(ctx)

    // The peer's device "dev-a" runs its own engine handle and creates the groups; we are "dev-b".
    private val peer = MlsNative.newHandle()
    /**
     * Builds a JSON object from the pairs, sends it to the peer handle as one command and parses
     * the engine's JSON reply; the cmd key picks the operation.
     */
    private fun peer(vararg kv: Pair<String, String>) = JSONObject(MlsNative.handle(peer, JSONObject(mapOf(*kv)).toString()))

    // The server's listing of the peer's devices: device → credential.
    private val listing = HashMap<String, String>()
    /**
     * Ignores the number asked for and lists every device in listing with its credential, so
     * rerunning peerInit changes what the next claim returns.
     */
    private val dir = object : KeyDirectory {
        override suspend fun claim(number: String) = listing.map { (d, c) -> Claimed(d, c, null) }
    }

    /**
     * Re-inits the peer handle as dev-a and stores the returned credential in listing; the first
     * test treats each call's credential as a new key.
     */
    private suspend fun peerInit() = peer("cmd" to "init", "number" to PEER, "device" to "dev-a").getString("cred")
        .also { listing["dev-a"] = it }

    /**
     * Has the peer create a group for us from one fresh key package plus our identity and
     * credential; the reply carries the group id and the welcome.
     */
    private suspend fun welcome(): JSONObject = peer("cmd" to "create", "peer_kp" to Mls.keyPackages(1)[0],
        "peer_identity" to Mls.identity, "peer_cred" to Mls.cred)

    /**
     * Mls is opened, reset and opened again so that no group or key from an earlier test is
     * present. The !! holds because this first welcome from dev-a finds nothing pinned, so
     * onWelcome joins.
     */
    private suspend fun joined(): Pair<Sessions, Sessions.Group> {
        Mls.open(ctx); Mls.reset(); Mls.open(ctx)
        Mls.init(ME, "dev-b")
        peerInit()
        val s = Sessions(vault, dir, GroupOpsImpl())
        val w = welcome()
        return s to s.onWelcome(PEER, "dev-a", w.getString("group"), w.getString("welcome"), "dev-b")!!
    }

    @Test
    fun firstWelcomePinsAndAChangedKeyBlocksUntilAccepted() = runBlocking {
        val (s, g) = joined()
        assertFalse(g.mine)
        assertEquals(listing["dev-a"], s.trustedCred(PEER, "dev-a"))
        assertFalse(s.isBlocked(PEER))

        // The peer device comes back with a new key: its welcome is parked and the number blocked.
        val old = listing.getValue("dev-a")
        val cred = peerInit()
        val w = welcome()
        assertNull(s.onWelcome(PEER, "dev-a", w.getString("group"), w.getString("welcome"), "dev-b"))
        assertTrue(s.isBlocked(PEER))
        assertEquals(old, s.trustedCred(PEER, "dev-a"))
        // A fresh Sessions loaded from the same vault is blocked too, so the block is stored in
        // the vault and not only held in memory.
        assertTrue(Sessions(vault, dir, GroupOpsImpl()).apply { load() }.isBlocked(PEER))

        s.acceptKeyChange(PEER)
        assertFalse(s.isBlocked(PEER))
        assertEquals(cred, s.trustedCred(PEER, "dev-a"))
        // Once the new credential is accepted and pinned, replaying the same parked welcome joins
        // its group.
        assertEquals(w.getString("group"), s.onWelcome(PEER, "dev-a", w.getString("group"), w.getString("welcome"), "dev-b")?.group)
    }

    @Test
    fun rotationTurnsFollowEpochParityAndRevokeRemoves() = runBlocking {
        val (s, g) = joined()
        assertEquals(1L, g.epoch)
        assertFalse(s.rotationDue("dev-a"))
        // rotationDue turns true only after ROTATE_MESSAGES messages have been counted for the
        // device.
        repeat(Sessions.ROTATE_MESSAGES) { s.countMessage("dev-a") }
        assertTrue(s.rotationDue("dev-a"))
        // Odd epoch: the joiner rotates, once, until its commit is delivered.
        assertTrue(s.iRotateNow("dev-a"))
        val commit = s.rotate("dev-a")!!
        // A second rotate before delivery returns the same pending commit instead of a new one,
        // and the epoch moves to 2 just once.
        assertEquals(commit, s.rotate("dev-a"))
        assertEquals(2L, s.epochOf("dev-a"))
        // The peer decrypts our commit and reaches epoch 2 as well, so both sides agree.
        assertEquals(2L, peer("cmd" to "dec", "group" to g.group, "msg" to commit).getLong("epoch"))
        // A late commit from the epoch before ours neither rolls the epoch back nor drops our commit.
        assertFalse(s.noteEpoch("dev-a", 1L))
        assertEquals(2L, s.epochOf("dev-a"))
        assertEquals(commit, s.pendingCommit("dev-a"))
        s.commitDelivered("dev-a")
        assertFalse(s.iRotateNow("dev-a"))
        // The creator's commit on the even epoch hands the turn back.
        val theirs = Mls.dec(g.group, peer("cmd" to "update", "group" to g.group).getString("commit"))
        // noteEpoch returns true when the epoch moves forward; the peer's commit from epoch 2
        // brings us to 3, odd again.
        assertTrue(s.noteEpoch("dev-a", theirs.epoch))
        assertTrue(s.iRotateNow("dev-a"))

        // revoke drops the group, queues the device for takeRevoked and leaves the group inactive
        // in Mls.
        assertTrue(s.revoke("dev-a"))
        assertNull(s.groupFor("dev-a"))
        assertEquals(listOf("dev-a"), s.takeRevoked())
        assertFalse(Mls.epoch(g.group).active)
    }

    private companion object {
        const val ME = "306900000001"
        const val PEER = "306900000002"
    }
}
