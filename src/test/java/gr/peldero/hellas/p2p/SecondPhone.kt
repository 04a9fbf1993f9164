package gr.peldero.hellas.p2p

import gr.peldero.hellas.crypto.Mls
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The other phone of the two-phone tests, in a JVM of its own ([secondPhone] starts it): signs in as
 * `phone.login` and answers every text with "got: <text>" as a reply to it, or runs it as a command:
 * `!burst N` sends N texts, `!away S` signs off for S seconds, `!rekey` revokes this device and signs in
 * again with new keys, `!quit` ends the run.
 */
@RunWith(RobolectricTestRunner::class)
class SecondPhone {
    private fun signIn() {
        runBlocking { Hellas.login(System.getProperty("phone.login"), System.getProperty("phone.password")) }
        waitUntil("ready", 30_000) { Hellas._ws.value == "ready" }
    }

    @Test
    fun run() {
        Hellas.start(validatedNetwork())
        signIn()
        val seen = HashSet<String>()
        val end = System.currentTimeMillis() + 150_000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
            for (peer in Hellas.store.peers()) for (m in Hellas.store.messages(peer)) {
                if (m.mine || !seen.add(m.mid)) continue
                val cmd = m.body.split(' ')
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
                    else -> Hellas.sendText(peer, "got: ${m.body}", m.mid)
                }
            }
        }
    }
}
