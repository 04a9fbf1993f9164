package gr.peldero.hellas.p2p

import gr.peldero.hellas.net.SignalSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.ControlServer

@RunWith(RobolectricTestRunner::class)
class HellasStartTest {
    @Test
    fun signInConnectsTracksPresenceAndHandlesServerCloses() {
        val server = ControlServer().start()
        System.setProperty("hellas.server", server.url)
        Hellas.start(validatedNetwork())
        val s = runBlocking { Hellas.login("maria", "maria-secret-101") }
        assertEquals(s, Hellas.session.value)
        waitUntil("ready") { Hellas._ws.value == "ready" }
        assertTrue(runBlocking { Hellas.api.keyCount() } >= 10)

        // Another account's phone comes online: presence and online follow.
        Hellas.store.ensure("102")
        Hellas.subscribePresence()
        val nikos = otherPhone().apply { runBlocking { login("nikos", "nikos-secret-102", "tablet") } }
        connect(nikos)
        waitUntil("presence of 102") { Hellas.presence.value["102"] == listOf(nikos.session!!.deviceId) }
        assertEquals(true, Hellas.online.value["102"])

        // A socket stopped while connected leaves nothing running in its scope (its pinger included).
        val own = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val sock = SignalSocket(own, nikos.http, { nikos.session!!.access }, { false }, { nikos.session!!.deviceId })
        sock.start()
        waitUntil("nikos ready") { sock.isReady }
        sock.stop()
        waitUntil("the scope is idle") { own.coroutineContext.job.children.none() }

        // 4401: the token is refused, refreshed once, and the socket is ready again.
        val before = Hellas.api.session!!.access
        server.expireAccessTokens()
        waitUntil("reconnect with a fresh token") { Hellas.api.session!!.access != before && Hellas._ws.value == "ready" }

        // 4409: the same device signs in elsewhere, and this socket stops as replaced.
        connect(Hellas.api)
        waitUntil("replaced") { Hellas._ws.value == "replaced" }
        server.shutdown()
    }
}
