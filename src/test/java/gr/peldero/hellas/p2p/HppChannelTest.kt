/*
 * Runs two HppChannel ends in one JVM, with each end's outgoing rtc signalling fed straight into
 * the other's onRtc. The listener callbacks fill blocking queues, and the test thread polls them
 * with timeouts. Every channel made goes into made, so tearDown can close it without a bye before
 * the shared scope is cancelled.
 */
package gr.peldero.hellas.p2p

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import livekit.org.webrtc.PeerConnection.IceConnectionState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HppChannelTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val made = ArrayList<HppChannel>()

    /**
     * Each queue is filled on the channel's own threads and read by the test with poll; sent keeps
     * every rtc message this end emitted, so offers and answers can be counted.
     */
    private class End : HppChannel.Listener {
        val opened = LinkedBlockingQueue<HppChannel>()
        val frames = LinkedBlockingQueue<String>()
        val closed = LinkedBlockingQueue<HppChannel>()
        val sent = CopyOnWriteArrayList<JSONObject>()   // rtc.* this end signalled
        override fun onOpen(ch: HppChannel) { opened += ch }
        override fun onFrame(ch: HppChannel, text: String) { frames += text }
        override fun onClosed(ch: HppChannel) { closed += ch }
    }

    private val a = End()
    private val b = End()

    /** Initiator and responder, each one's sendRtc feeding the other's onRtc (the initiator's through [route]). */
    private fun pair(route: (JSONObject) -> JSONObject = { it }): Pair<HppChannel, HppChannel> {
        // lateinit because each sendRtc lambda names the other channel, which does not exist yet
        // when the first one is built.
        lateinit var ini: HppChannel
        lateinit var res: HppChannel
        val ice = RtcFactory.iceServers(null)
        ini = HppChannel(ctx, "306900000002", "devB", "cid1", true, ice, scope, { a.sent += it; res.onRtc(route(it)) }, a)
        res = HppChannel(ctx, "306900000001", "devA", "cid1", false, ice, scope, { b.sent += it; ini.onRtc(it) }, b)
        made += ini; made += res
        // Only the initiator is started; the responder acts only on the signalling that reaches it
        // through onRtc. Both ends must report open within 10 s.
        ini.start()
        assertSame(ini, a.opened.poll(10, SECONDS))
        assertSame(res, b.opened.poll(10, SECONDS))
        return ini to res
    }

    @After
    fun tearDown() {
        made.forEach { it.close(sendBye = false) }
        scope.cancel()
    }

    @Test
    fun channelsOpenCarryFramesBothWaysAndCloseTogether() {
        val (ini, res) = pair()
        assertTrue(ini.send(Hpp.ping()))
        assertEquals(Hpp.ping(), b.frames.poll(10, SECONDS))
        assertTrue(res.send(Hpp.pong()))
        assertEquals(Hpp.pong(), a.frames.poll(10, SECONDS))
        // Over 64 KiB: sent as L2 chunks and handed up whole.
        val big = Hpp.mls("id1", "g1", "α".repeat(40_000))
        assertTrue(ini.send(big))
        assertEquals(big, b.frames.poll(10, SECONDS))

        // A second offer without iceRestart is not answered.
        val offer = a.sent.first { it.optString("t") == "rtc.offer" }
        // A copy of the first offer is replayed; after 500 ms the responder must still have sent
        // exactly one answer and still be OPEN.
        res.onRtc(JSONObject(offer.toString()))
        Thread.sleep(500)
        assertEquals(1, b.sent.count { it.optString("t") == "rtc.answer" })
        assertEquals(HppChannel.State.OPEN, res.state)

        // Only the initiator is closed: the responder must see the close within 10 s, and the
        // initiator reports its own close as well.
        ini.close(sendBye = false)
        assertSame(res, b.closed.poll(10, SECONDS))
        assertEquals(HppChannel.State.CLOSED, res.state)
        assertSame(ini, a.closed.poll(1, SECONDS))
    }

    @Test
    fun aDroppedConnectionIsRestartedByTheInitiator() {
        // With dropEvery left at 0, the relay loses no media frames; only drop() cuts the
        // connection.
        val link = Relay()
        try {
            // route rewrites the initiator's passive TCP host candidate to the relay's port, so
            // all traffic passes through the relay.
            val (ini, res) = pair(link::route)
            link.drop()
            await { ini.iceState == IceConnectionState.DISCONNECTED }
            // After its grace the initiator sends an ICE-restart offer; both ends connect again.
            await { a.sent.any { it.optString("t") == "rtc.offer" && it.optBoolean("iceRestart") } }
            await { ini.iceState == IceConnectionState.CONNECTED && res.iceState == IceConnectionState.CONNECTED }
            // Two dials: the first connection, then the one made after the ICE restart.
            assertEquals(2, link.dials)
            assertTrue(res.send(Hpp.ping()))
            assertEquals(Hpp.ping(), a.frames.poll(10, SECONDS))
            assertTrue(ini.send(Hpp.pong()))
            assertEquals(Hpp.pong(), b.frames.poll(10, SECONDS))
            assertEquals(HppChannel.State.OPEN, ini.state)
        } finally {
            link.close()
        }
    }

    /**
     * Polls every 50 ms for up to 15 s; unlike waitUntil it does not run the main looper.
     */
    private fun await(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }
}
