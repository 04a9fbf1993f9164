/*
 * Runs on two phones: each action here goes out through Hellas, the other phone answers with a
 * text that reports what it received, and the assertions read those answers from the local store.
 * One test covers files and a voice note, then profile, timer, reaction and edit, then read and
 * redaction. The steps share one message, mine, so they must run in this order.
 */
package gr.peldero.hellas.p2p

import gr.peldero.hellas.data.MsgState
import gr.peldero.hellas.transport.Chunking
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatActionsFlowTest {
    /**
     * Returns the n-th (1-based, in store order) message from 102 whose body starts with the
     * prefix, or null; n = 2 is how the second "show:" answer, sent after the delete, is told
     * apart from the first.
     */
    private fun answer(prefix: String, n: Int = 1) = Hellas.store.messages("102").filter { it.body.startsWith(prefix) }.getOrNull(n - 1)

    @Test
    fun filesProfileTimerAndMessageActionsReachTheOtherPhone() = twoPhones {
        // A file of three chunks and a voice note arrive whole: the other phone answers with what it kept.
        val data = Random(1).nextBytes(70_000)
        val voice = Random(2).nextBytes(5_000)
        // sendFile gives the new message's id; the other phone's answer carries that id in reply,
        // which is how each answer is matched to its file below.
        val file = runBlocking { Hellas.sendFile("102", "a.bin", "application/octet-stream", data) }!!
        val note = runBlocking { Hellas.sendFile("102", "vm.m4a", "audio/mp4", voice, isVoicemail = true, durationSeconds = 7) }!!
        waitUntil("both files") { lastMessage("102") { it.reply == note } != null && lastMessage("102") { it.reply == file } != null }
        // Going by these two answers, the fields are ok, sha256, voicemail flag and duration in
        // seconds: the plain file reports false 0, the note true 7.
        assertEquals("got: file true ${Chunking.sha256(data)} false 0", lastMessage("102") { it.reply == file }!!.body)
        assertEquals("got: file true ${Chunking.sha256(voice)} true 7", lastMessage("102") { it.reply == note }!!.body)
        assertArrayEquals(data, Hellas.fileBytes(file))
        assertEquals(MsgState.SENT, Hellas.store.find("102", file)!!.state)
        // Once the file is sent, no vault entry named oc_<id>_0 is left.
        assertNull(Hellas.vault.read("oc_${file}_0"))

        // Profile and a 300 s timer, then a reaction and an edit: the other phone's copy shows them all.
        Hellas.setMyProfile("στο γραφείο", null)
        Hellas.setTimer("102", 300)
        Hellas.sendText("102", "αρχικό")
        waitUntil("the answer") { answer("got: αρχικό") != null }
        val mine = lastMessage("102") { it.mine && it.body == "αρχικό" }!!
        // A 300 s timer is 300,000 ms; checking only that 290,000 ms remain allows up to 10 s for
        // the round trip.
        assertTrue(answer("got: αρχικό")!!.exp > System.currentTimeMillis() + 290_000)
        Hellas.react("102", mine.mid, "👍")
        Hellas.edit("102", mine.mid, "διορθωμένο")
        Hellas.sendText("102", "!show ${mine.mid}")
        waitUntil("the other phone's copy") { answer("show:") != null }
        // The reaction map is keyed by our number, 101, and the 300 and the status show that the
        // timer and profile arrived with the message.
        assertEquals("show: διορθωμένο|{101=👍}|true|false|300|στο γραφείο", answer("show:")!!.body)
        // The version recorded as sent to 102 must equal our current profile version.
        assertEquals(Hellas.profiles.value["me"]!!.ver, Hellas.store.profileSentVer("102"))

        // Read on the other phone turns ours READ; deleted for everyone, it is gone there too.
        Hellas.sendText("102", "!read")
        waitUntil("read") { Hellas.store.find("102", mine.mid)!!.state == MsgState.READ }
        Hellas.redact("102", mine.mid)
        Hellas.sendText("102", "!show ${mine.mid}")
        waitUntil("the copy after delete") { answer("show:", 2) != null }
        // After the redaction the body field is empty and the fourth field is true; reaction,
        // timer and status are unchanged.
        assertEquals("show: |{101=👍}|true|true|300|στο γραφείο", answer("show:", 2)!!.body)
    }
}
