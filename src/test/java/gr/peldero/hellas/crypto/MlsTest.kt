/*
 * Drives the Mls object against a second engine handle from MlsNative, reached only through
 * welcome, commit and message strings. The steps are group creation, messages both ways,
 * epoch-moving commits from each side, a restore of saved state through StateVault, and
 * self-removal. Mls is a single shared object, so the test resets it first. Failures are checked
 * by the code carried on the thrown MlsException.
 */
package gr.peldero.hellas.crypto

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import gr.peldero.hellas.mlspoc.MlsNative
import gr.peldero.hellas.p2p.PeerVerify
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MlsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    // The other device: its own engine handle, reached only through welcome and message strings.
    private val peer = MlsNative.newHandle()
    /**
     * Sends one JSON command built from the pairs to the peer handle and parses its JSON reply.
     */
    private fun peer(vararg kv: Pair<String, String>) = JSONObject(MlsNative.handle(peer, JSONObject(mapOf(*kv)).toString()))

    /**
     * Runs the block and returns the code of the MlsException it threw.
     */
    private suspend fun code(block: suspend () -> Unit) = (runCatching { block() }.exceptionOrNull() as MlsException).code

    @Test
    fun twoDevicesJoinTalkRotateRestoreAndRemove() = runBlocking {
        Mls.open(ctx); Mls.reset()                       // the object outlives earlier test classes
        // With nothing to restore after reset, open returns false, unlike the restore further
        // down.
        assertFalse(Mls.open(ctx))
        val (me, cred) = Mls.init("306900000001", "dev-a")
        assertEquals(PeerVerify.identity("306900000001", "dev-a"), me)
        // Two key packages asked for at once come back distinct.
        assertEquals(2, Mls.keyPackages(2).toSet().size)
        val p = peer("cmd" to "init", "number" to "306900000002", "device" to "dev-b")
        val kp = peer("cmd" to "kp").getString("kp")
        // A key package offered under another identity is refused.
        assertEquals("POLICY", code { Mls.create(kp, me, cred) })
        val c = Mls.create(kp, p.getString("identity"), p.getString("cred"))
        // The peer joins from the welcome and reports the same group id.
        assertEquals(c.group, peer("cmd" to "join", "welcome" to c.welcome, "peer_identity" to me, "peer_cred" to cred).getString("group"))

        val got = peer("cmd" to "dec", "group" to c.group, "msg" to Mls.enc(c.group, "γεια"))
        assertEquals("app" to "γεια", got.getString("kind") to got.getString("text"))
        val back = peer("cmd" to "enc", "group" to c.group, "text" to "καλησπέρα").getString("msg")
        // Decrypted at the group's starting epoch, c.epoch.
        assertEquals(Mls.Decrypted("app", "καλησπέρα", c.epoch), Mls.dec(c.group, back))

        // Each side's commit moves both to the next epoch.
        val u = Mls.update(c.group)
        assertEquals(c.epoch + 1, u.epoch)
        assertEquals(u.epoch, peer("cmd" to "dec", "group" to c.group, "msg" to u.commit).getLong("epoch"))
        val pu = peer("cmd" to "update", "group" to c.group).getString("commit")
        // The peer's own commit is seen as kind commit with no text, at epoch u.epoch + 1.
        assertEquals(Mls.Decrypted("commit", null, u.epoch + 1), Mls.dec(c.group, pu))

        // The saved state comes back through open() after the engine is dropped.
        Mls.flush()
        // Flushed first, so that the vault holds the current state before it is read.
        val saved = StateVault.get(ctx).read("mls_state")!!
        Mls.reset()
        // After reset the identity is empty, until open loads the saved state back.
        assertEquals("", Mls.identity)
        StateVault.get(ctx).write("mls_state", saved)
        assertTrue(Mls.open(ctx))
        assertEquals(me to cred, Mls.identity to Mls.cred)
        assertEquals("ξανά", Mls.dec(c.group, peer("cmd" to "enc", "group" to c.group, "text" to "ξανά").getString("msg")).text)

        val r = Mls.remove(c.group)
        // The two commits plus the remove give u.epoch + 2; the member list holds only this
        // device's identity.
        assertEquals(Mls.Epoch(u.epoch + 2, false, listOf(me)), Mls.epoch(c.group))
        assertEquals("commit", peer("cmd" to "dec", "group" to c.group, "msg" to r.commit).getString("kind"))
        // Once removed from the group, enc fails with NOT_MEMBER.
        assertEquals("NOT_MEMBER", code { Mls.enc(c.group, "x") })
        assertEquals("UNKNOWN_GROUP", code { Mls.epoch("none") })
    }
}
