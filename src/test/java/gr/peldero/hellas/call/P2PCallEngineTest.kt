/*
 * Runs two P2PCallEngines in one JVM, joined by a pair of in-memory End links that hand each JSON
 * message to the other side's channel. An optional Relay rewrites what the caller sends, so that
 * the media goes through it. Before each test the phone gets a camera and a Wi-Fi transport on its
 * active network. After each test the engines are disposed and the relays closed. The tests poll
 * engine state with await, which fails the test once its timeout passes. They cover media both
 * ways, codec order in the offer, the send-tier ladder up and down, an unanswered call and an ICE
 * restart.
 */
package gr.peldero.hellas.call

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import gr.peldero.hellas.net.Turn
import gr.peldero.hellas.p2p.Relay
import gr.peldero.hellas.p2p.cameraPhone
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.SurfaceViewRenderer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Calls between two engines in this JVM over the WebRTC stand-in, on a phone with H.264/H.265 hardware, a front camera and Wi-Fi. */
@RunWith(RobolectricTestRunner::class)
class P2PCallEngineTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A single EGL context, shared by every engine and renderer the test makes.
     */
    private val egl = EglBase.create().eglBaseContext
    private val engines = ArrayList<P2PCallEngine>()
    private val relays = ArrayList<Relay>()

    @Before
    fun phone() {
        cameraPhone(ctx)
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val net = ShadowNetworkCapabilities.newInstance()
        shadowOf(net).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Wi-Fi on the active network is what starts the send ladder at 720p.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, net)
    }

    @After
    fun hangUp() {
        engines.forEach { it.dispose() }
        relays.forEach { it.close() }
        Thread.sleep(1_000)   // teardown runs on its own; the cameras stop before the sandbox goes
    }

    /** One side of the signalling between the two engines; [route] rewrites what it sends. */
    private class End(override val cid: String) : CallLink {
        /**
         * Unbounded, so trySend in send never fails or blocks, even before the peer collects
         * signals.
         */
        private val inbox = Channel<JSONObject>(Channel.UNLIMITED)
        var peer: End? = null
        var route: (JSONObject) -> JSONObject = { it }
        val sent = CopyOnWriteArrayList<JSONObject>()
        override val signals = inbox.receiveAsFlow()
        override fun send(message: JSONObject) {
            sent += message
            // Rebuilding the object from its text gives the peer its own copy, so route can change
            // it without touching what is recorded in sent.
            peer?.inbox?.trySend(route(JSONObject(message.toString())))
        }
        /**
         * Returns null, so no TURN servers are given to the engine.
         */
        override suspend fun turn(): Turn? = null
        fun offers() = sent.filter { it.optString("t") == "rtc.offer" }
    }

    private fun engine(link: End, caller: Boolean, video: Boolean = true, answerMs: Long = 30_000,
                       h264: Boolean = true, h265: Boolean = true, h265Only: Boolean = false) =
        P2PCallEngine(ctx, link, caller, video, egl, answerMs, h264, h265, h265Only).also {
            engines += it
            it.attachRenderers(SurfaceViewRenderer(ctx), SurfaceViewRenderer(ctx))
        }

    /** A connected call; with [relay] the media between the two goes through it. */
    private fun call(relay: Relay? = null, h265: Boolean = true, h265Only: Boolean = false): Triple<P2PCallEngine, P2PCallEngine, End> {
        val a = End("cid-1")
        val b = End("cid-1")
        a.peer = b; b.peer = a
        // Only the caller's outgoing messages go through the relay's route; the callee's replies
        // go straight back.
        relay?.let { a.route = it::route }
        val caller = engine(a, true, h265 = h265, h265Only = h265Only)
        val callee = engine(b, false)
        // The callee starts before the caller, which is the side that sends the offer.
        callee.start()
        caller.start()
        await("connected") { caller.state.value.connected && callee.state.value.connected }
        return Triple(caller, callee, a)
    }

    @Test
    fun aVideoCallCarriesFramesBothWaysAndEndsForBothOnHangup() {
        val (caller, callee) = call()
        val c = caller.state.value
        assertTrue(c.localDescSet && c.remoteDescSet)
        await("remote frames") { caller.state.value.frames > 0 && callee.state.value.frames > 0 }
        assertTrue(caller.state.value.remoteVideo && callee.state.value.remoteVideo)
        await("quality") { caller.state.value.codec == "H265" && caller.state.value.rxKbps > 0 }

        // The callee's camera goes off: no more frames reach the caller.
        callee.setCamEnabled(false)
        // Waits for frames already in flight to arrive, then checks that the count stays the same
        // for two more seconds.
        Thread.sleep(1_500)
        val frames = caller.state.value.frames
        Thread.sleep(2_000)
        assertEquals(frames, caller.state.value.frames)

        callee.hangup()
        await("bye") { caller.state.value.byeReceived }
        assertEquals("hangup", caller.state.value.byeReason)
    }

    @Test
    fun theOfferOrdersVideoCodecsBySettingAndTunesH264LevelAndOpus() {
        fun offer(h264: Boolean, h265: Boolean): String {
            // A fresh link with no peer for each offer, so only the caller's own messages are
            // captured; its cid counts the engines made so far.
            val link = End("cid-" + engines.size)
            engine(link, true, h264 = h264, h265 = h265).start()
            await("offer") { link.offers().isNotEmpty() }
            return link.offers().first().getString("sdp")
        }
        val both = offer(h264 = true, h265 = true)
        // The part of the summary before " ·" is the video codec order: with both enabled, H.265
        // comes before H.264.
        assertEquals("H265,H264,VP8,VP9,AV1,red,ulpfec", CodecOrder.videoSummary(both).substringBefore(" ·"))
        // Constrained baseline is raised to level 4.0; the high profile is left as it is.
        assertTrue(both.contains("profile-level-id=42e028") && both.contains("profile-level-id=640c1f"))
        assertFalse(both.contains("42e01f"))
        val opus = both.lines().first { it.startsWith("a=fmtp:111 ") }
        assertTrue(opus, opus.startsWith("a=fmtp:111 minptime=10;useinbandfec=1;stereo=0;sprop-stereo=0;maxaveragebitrate=40000;cbr=0;usedtx=0"))

        // With H.265 off, H.264 leads and H265 moves to the end of the list; with H.264 off, H264
        // is left out altogether.
        assertEquals("H264,VP8,VP9,AV1,red,ulpfec,H265", CodecOrder.videoSummary(offer(h264 = true, h265 = false)).substringBefore(" ·"))
        assertEquals("H265,VP8,VP9,AV1,red,ulpfec", CodecOrder.videoSummary(offer(h264 = false, h265 = true)).substringBefore(" ·"))
    }

    @Test
    fun anH265OnlyCallerGetsAnAnswerWithH265Alone() {
        val (caller, _, a) = call(h265Only = true)
        assertTrue(a.offers().first().getBoolean("h265only"))
        // The answer comes from the callee's sent list; it holds H265 with only red and ulpfec.
        val answer = a.peer!!.sent.first { it.optString("t") == "rtc.answer" }.getString("sdp")
        assertEquals("H265,red,ulpfec", CodecOrder.videoSummary(answer).substringBefore(" ·"))
        await("codec") { caller.state.value.codec == "H265" }
        assertFalse(caller.state.value.hevcFallback)
    }

    @Test
    fun aCleanLinkRaisesTheSendTier() {
        // H.264 at level 4.0 both ways lets the ladder reach 1080p; Wi-Fi starts it at 720p.
        val (caller) = call(h265 = false)
        await("720p") { caller.state.value.sendTier == 720 }
        await("1080p", 25_000) { caller.state.value.sendTier == 1080 }
        assertEquals("H264", caller.state.value.codec)
    }

    @Test
    fun lossOnTheLinkLowersTheSendTier() {
        // A relay built with dropEvery = 4 loses enough packets to push lossPct above 8.
        val relay = Relay(dropEvery = 4).also { relays += it }
        val (caller) = call(relay)
        await("loss", 25_000) { caller.state.value.lossPct > 8 }
        await("540p", 25_000) { caller.state.value.sendTier == 540 }
        // The engine names bandwidth as the reason the tier was capped.
        assertEquals("bandwidth", caller.state.value.limit)
    }

    @Test
    fun anUnansweredCallResendsItsOfferThenEndsAsNoAnswer() {
        val link = End("cid-2")   // nobody on the other end
        // A 7 s answer window with nobody answering: the offer is sent again once with the same
        // SDP, and the call then ends with a bye and the no-answer status text.
        val caller = engine(link, true, answerMs = 7_000)
        caller.start()
        await("no answer", 15_000) { caller.state.value.noAnswer }
        val offers = link.offers()
        assertEquals(2, offers.size)
        assertEquals(offers[0].getString("sdp"), offers[1].getString("sdp"))
        assertEquals(1, link.sent.count { it.optString("t") == "call.ring" })
        await("bye") { link.sent.any { it.optString("t") == "rtc.bye" } }
        assertEquals("Δεν απαντά", caller.state.value.status)
    }

    @Test
    fun aDroppedConnectionIsRestartedByTheCaller() {
        val relay = Relay().also { relays += it }
        val (caller, callee, a) = call(relay)
        // Cuts the relayed path. The caller should see DISCONNECTED, send an offer flagged
        // iceRestart with rs 1, and reconnect through a second relay dial.
        relay.drop()
        await("disconnected") { caller.state.value.iceState == "DISCONNECTED" }
        await("restart offer") { a.offers().any { it.optBoolean("iceRestart") && it.optInt("rs") == 1 } }
        await("reconnected") { caller.state.value.connected && callee.state.value.connected }
        assertTrue(caller.state.value.iceRestarts >= 1 && relay.dials >= 2)
        val frames = caller.state.value.frames
        await("frames again") { caller.state.value.frames > frames }
    }

    /**
     * Polls every 50 ms; the assertion message names what was awaited, to show which step timed
     * out.
     */
    private fun await(what: String, ms: Long = 15_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }
}
