package gr.peldero.hellas.p2p

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import gr.peldero.hellas.R
import gr.peldero.hellas.call.CallBus
import gr.peldero.hellas.call.CallService
import gr.peldero.hellas.call.P2PCallEngine
import gr.peldero.hellas.call.PermissionSteps
import gr.peldero.hellas.data.CallLog
import gr.peldero.hellas.nav.CallDisposer
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.SurfaceViewRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/** Calls from the other phone (nikos, 102) to this one (maria, 101), through Hellas, CallService and P2PCallEngine. */
@RunWith(RobolectricTestRunner::class)
class CallFlowTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val nm = ctx.getSystemService(NotificationManager::class.java)
    private lateinit var service: ServiceController<CallService>

    /** The incoming-call notification, once it is up. */
    private fun ringing(): Notification {
        waitUntil("the incoming-call notification") { nm.activeNotifications.any { it.notification.channelId == PermissionSteps.CH_CALLS } }
        return nm.activeNotifications.first { it.notification.channelId == PermissionSteps.CH_CALLS }.notification
    }

    /** Taps a button of the notification; the service gets what the tap (and the app before it) sent it. */
    private fun tap(n: Notification, button: Int) {
        n.contentView.apply(ctx, FrameLayout(ctx)).findViewById<android.view.View>(button).performClick()
        while (true) service.withIntent(shadowOf(ctx as android.app.Application).nextStartedService ?: break).startCommand(0, 1)
    }

    /** The other phone's calls, each "connected frames rxKbps stage byeReason noAnswer", once [ok] accepts them. */
    private fun otherCalls(what: String, ok: (List<List<String>>) -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            val before = lastMessage("102") { it.body.startsWith("calls:") }?.mid
            Hellas.sendText("102", "!calls")
            waitUntil("the calls report") { lastMessage("102") { it.body.startsWith("calls:") }?.mid.let { it != null && it != before } }
            val calls = lastMessage("102") { it.body.startsWith("calls:") }!!.body.removePrefix("calls: ").split(";").map { it.split(" ") }
            if (ok(calls)) return
            assertTrue("timed out waiting for $what: $calls", System.currentTimeMillis() < end)
            Thread.sleep(500)
        }
    }

    @Test
    fun ringAnswerWaitingHangupMissedAndDeclined() = twoPhones {
        cameraPhone(ctx)
        service = Robolectric.buildService(CallService::class.java).create()
        val egl = EglBase.create().eglBaseContext

        // A video call rings here with its notification and is answered from it.
        Hellas.sendText("102", "!call v 30")
        waitUntil("the ring", 40_000) { CallBus.incoming.value != null }
        val inc = CallBus.incoming.value!!
        assertTrue(inc.video && inc.number == "102")
        val n = ringing()
        assertNotNull(n.fullScreenIntent)
        tap(n, R.id.call_answer)
        assertEquals(inc, CallBus.openActive.value)
        assertNull(CallBus.incoming.value)
        // What the app does with an accepted call.
        Hellas.callProgress(inc.cid, "answering")
        CallBus.inCall.value = true
        val call = P2PCallEngine(ctx, Hellas.callLink(inc.cid, inc.device, inc.number), false, true, egl).apply {
            attachRenderers(SurfaceViewRenderer(ctx), SurfaceViewRenderer(ctx))
            start()
        }
        waitUntil("connected, with video") { call.state.value.connected && call.state.value.frames > 0 }
        otherCalls("the caller connected, with video") { it[0][0] == "true" && it[0][1] == "true" && it[0][3] == "answering" }
        // With both cameras off, what still arrives is the audio.
        call.setCamEnabled(false)
        Hellas.sendText("102", "!cam")
        Thread.sleep(4_000)
        assertTrue(call.state.value.rxKbps > 0)
        otherCalls("audio at the caller") { it[0][2].toInt() > 0 }

        // A second call during this one waits; unanswered, it is logged missed.
        Hellas.sendText("102", "!call a 5")
        waitUntil("call waiting") { CallBus.waiting.value != null }
        val waiting = CallBus.waiting.value!!
        assertNull(CallBus.incoming.value)
        waitUntil("missed, and no longer waiting") {
            CallLog.entries.value.any { it.cid == waiting.cid && it.kind == CallLog.Kind.MISSED } && CallBus.waiting.value == null
        }
        otherCalls("no answer at the caller") { it[1][5] == "true" }

        // The caller hangs up.
        Hellas.sendText("102", "!hangup")
        waitUntil("the bye") { call.state.value.byeReceived }
        assertEquals("hangup", call.state.value.byeReason)
        CallDisposer(ctx).dispose()

        // A call declined from the notification ends the caller's as declined and is logged.
        Hellas.sendText("102", "!call a 30")
        waitUntil("the third ring") { CallBus.incoming.value != null }
        val declined = CallBus.incoming.value!!
        tap(ringing(), R.id.call_decline)
        assertNull(CallBus.incoming.value)
        assertEquals(CallLog.Kind.DECLINED, CallLog.entries.value.first { it.cid == declined.cid }.kind)
        otherCalls("declined at the caller") { it.size == 3 && it[2][4] == "declined" }
        ShadowLooper.idleMainLooper()
        assertTrue(nm.activeNotifications.none { it.notification.channelId == PermissionSteps.CH_CALLS })
    }
}
