package gr.peldero.hellas.p2p

import gr.peldero.hellas.call.CallBus
import gr.peldero.hellas.call.P2PCallEngine
import gr.peldero.hellas.crypto.Mls
import gr.peldero.hellas.transport.Chunking
import kotlinx.coroutines.runBlocking
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.SurfaceViewRenderer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The other phone of the two-phone tests, in a JVM of its own ([secondPhone] starts it): signs in as
 * `phone.login` and answers every text with "got: <text>" as a reply to it, or runs it as a command:
 * `!burst N` sends N texts, `!away S` signs off for S seconds, `!rekey` revokes this device and signs in
 * again with new keys, `!read` marks the chat read, `!show MID` answers with its copy of message MID
 * ("show: body|reactions|edited|deleted|timer|profile status"), `!safety` answers with its safety number
 * for the chat ("safety: <digits>"), `!quit` ends the run. A whole file is
 * answered with "got: file <ok> <sha256 of its bytes> <voice> <duration>". Calls: `!call v|a S` calls back (video or
 * voice, S seconds to answer), `!cam` turns the cameras off, `!hangup` ends the connected call, `!answer` answers the ringing call, `!calls`
 * answers "calls: " and, for each call, "connected frames rxKbps stage byeReason noAnswer rxFps" joined by ";".
 */
@RunWith(RobolectricTestRunner::class)
class SecondPhone {
    private fun signIn() {
        runBlocking { Hellas.login(System.getProperty("phone.login"), System.getProperty("phone.password")) }
        waitUntil("ready", 30_000) { Hellas._ws.value == "ready" }
    }

    @Test
    fun run() {
        val ctx = validatedNetwork()
        cameraPhone(ctx)
        Hellas.start(ctx)
        signIn()
        val seen = HashSet<String>()
        val calls = ArrayList<P2PCallEngine>()
        val egl by lazy { EglBase.create().eglBaseContext }
        val end = System.currentTimeMillis() + 300_000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
            for (peer in Hellas.store.peers()) for (m in Hellas.store.messages(peer)) {
                if (m.mine || m.mid in seen || m.file != null && m.file.ok == null) continue
                seen.add(m.mid)
                val body = m.file?.let { f -> "file ${f.ok} ${Hellas.fileBytes(m.mid)?.let(Chunking::sha256)} ${f.vm} ${f.dur}" } ?: m.body
                val cmd = body.split(' ')
                when (cmd[0]) {
                    "!quit" -> return
                    "!burst" -> repeat(cmd[1].toInt()) { Hellas.sendText(peer, "b$it") }
                    "!away" -> {
                        runBlocking { stopSession() }
                        Thread.sleep(cmd[1].toLong() * 1000)
                        signIn()
                    }
                    "!rekey" -> {
                        runBlocking { Hellas.api.revokeDevice(Hellas.session.value!!.deviceId) }
                        waitUntil("signed out, keys dropped") { Hellas.session.value == null && Mls.identity.isEmpty() }
                        // As a person would, a moment later: the old socket's refused refresh settles first.
                        Thread.sleep(2_000)
                        signIn()
                    }
                    "!call" -> runBlocking { Hellas.prepareCall(peer) }?.let { (cid, device) ->
                        calls += P2PCallEngine(ctx, Hellas.callLink(cid, device, peer), true, cmd[1] == "v", egl, cmd[2].toLong() * 1000).apply {
                            attachRenderers(SurfaceViewRenderer(ctx), SurfaceViewRenderer(ctx))
                            start()
                        }
                    }
                    "!answer" -> CallBus.incoming.value?.let { inc ->
                        CallBus.incoming.value = null
                        Hellas.callProgress(inc.cid, "answering")
                        calls += P2PCallEngine(ctx, Hellas.callLink(inc.cid, inc.device, inc.number), false, inc.video, egl).apply {
                            attachRenderers(SurfaceViewRenderer(ctx), SurfaceViewRenderer(ctx))
                            start()
                        }
                    }
                    "!cam" -> calls.forEach { it.setCamEnabled(false) }
                    "!hangup" -> calls.first { it.state.value.connected }.hangup()
                    "!calls" -> Hellas.sendText(peer, "calls: " + calls.joinToString(";") {
                        with(it.state.value) { "$connected ${frames > 0} $rxKbps $remoteStage $byeReason $noAnswer $rxFps" }
                    })
                    "!read" -> Hellas.markRead(peer)
                    "!safety" -> Hellas.sendText(peer, "safety: ${gr.peldero.hellas.ui.screens.safetyNumberOf(peer)}")
                    "!show" -> Hellas.store.find(peer, cmd[1]).let { c ->
                        Hellas.sendText(peer, "show: ${c?.body}|${c?.react}|${c?.edited}|${c?.deleted}|${Hellas.timer(peer)}|${Hellas.profiles.value[peer]?.status}")
                    }
                    else -> Hellas.sendText(peer, "got: $body", m.mid)
                }
            }
        }
    }
}
