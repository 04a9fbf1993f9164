/*
 * Signs this phone in as maria and a second device of the same account, named tablet, in through
 * otherPhone. The tablet revokes this device's id, and the test waits until Hellas has dropped its
 * session. Mls.open returning false is taken as the sign that the local keys are gone.
 */
package gr.peldero.hellas.p2p

import gr.peldero.hellas.crypto.Mls
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.ControlServer

@RunWith(RobolectricTestRunner::class)
class HellasRevokeTest {
    @Test
    fun revokingThisDeviceFromAnotherSignsOutAndDropsItsKeys() {
        val server = ControlServer().start()
        System.setProperty("hellas.server", server.url)
        val ctx = validatedNetwork()
        Hellas.start(ctx)
        val mine = runBlocking { Hellas.login("maria", "maria-secret-101") }.deviceId
        waitUntil("ready") { Hellas._ws.value == "ready" }
        val tablet = otherPhone().apply { runBlocking { login("maria", "maria-secret-101", "tablet") } }
        runBlocking { tablet.revokeDevice(mine) }
        waitUntil("signed out") { Hellas.session.value == null }
        assertNull(Hellas.api.session)
        // Once the keys have been dropped, Mls.open reports false.
        assertFalse(runBlocking { Mls.open(ctx) })
        server.shutdown()
    }
}
