/*
 * Drives one phone against the stub control server with no second phone: messages from 103 are
 * built with Hpp and handed straight to onL4. The steps share one Hellas, so the backup made later
 * contains f1, the rejected file from the first step. Then sign-out is checked against what stays
 * on the device.
 */
package gr.peldero.hellas.p2p

import android.net.Uri
import gr.peldero.hellas.data.ChatMsg
import gr.peldero.hellas.data.FileInfo
import gr.peldero.hellas.data.MsgState
import gr.peldero.hellas.transport.Chunking
import gr.peldero.hellas.ui.screens.BackupExportReport
import java.io.File
import java.util.Base64
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import stubs.server.ControlServer

@RunWith(RobolectricTestRunner::class)
class HellasLocalTest {
    @Test
    fun tamperedFileExpiryBackupAndSignOut() {
        val server = ControlServer().start()
        System.setProperty("hellas.server", server.url)
        Hellas.start(validatedNetwork())
        runBlocking { Hellas.login("maria", "maria-secret-101") }
        waitUntil("ready") { Hellas._ws.value == "ready" }

        // A file whose second chunk changed on the way is marked not ok, and its bytes are not kept.
        val data = Random(3).nextBytes(40_000)
        // Chunk 1 is bytes 30,000 to 39,999 with its first byte raised by one (toByte wraps 127 to
        // -128), so the sha256 in the meta, taken over the untouched data, no longer matches.
        val bad = data.copyOfRange(30_000, 40_000).also { it[0] = (it[0] + 1).toByte() }
        val b64 = Base64.getEncoder()
        runBlocking {
            listOf(
                Hpp.fileMeta("f1", "a.bin", 40_000, "application/octet-stream", Chunking.sha256(data), 2),
                Hpp.fileChunk("f1", 0, b64.encodeToString(data.copyOfRange(0, 30_000))),
                Hpp.fileChunk("f1", 1, b64.encodeToString(bad)),
                Hpp.fileDone("f1"),
            ).forEach { Hellas.onL4("103", "d103", Hpp.parseL4(it.toString())!!) }
        }
        assertEquals(false, Hellas.store.find("103", "f1")!!.file!!.ok)
        assertNull(Hellas.fileBytes("f1"))

        // An expiring message goes at its time, and its media with it.
        val now = System.currentTimeMillis()
        // Writing media_f2 first lets the test check afterwards that the sweep removed the media
        // as well as the message.
        Hellas.vault.write("media_f2", byteArrayOf(1))
        // exp is half a second ahead; changed() is called so that the new message is noticed, and
        // the sweep then has the 20 s default of waitUntil.
        Hellas.store.add(ChatMsg("f2", "103", true, "", now, MsgState.SENT, file = FileInfo("b", 1, "", "", 1, true), exp = now + 500))
        Hellas.changed()
        waitUntil("swept") { Hellas.store.find("103", "f2") == null }
        assertNull(Hellas.fileBytes("f2"))

        // A backup saved to a file as the privacy screen saves it comes back only with its password.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "backup.hbk")
        runBlocking { BackupExportReport("κωδικός".toCharArray(), RuntimeEnvironment.getApplication(), Uri.fromFile(file)).report() }
        assertEquals("Το αντίγραφο αποθηκεύτηκε", ShadowToast.getTextOfLatestToast())
        val blob = file.readBytes()
        // A wrong password gives null.
        assertNull(Hellas.importBackup(blob, "άλλος".toCharArray()))
        // The conversation is removed first, so the f1 found after the import can only have come
        // from the backup.
        Hellas.removeConversation("103")
        // importBackup returns 1 here.
        assertEquals(1, Hellas.importBackup(blob, "κωδικός".toCharArray()))
        assertNotNull(Hellas.store.find("103", "f1"))

        // Signing out ends the session; the messages stay on the device.
        runBlocking { Hellas.signOut() }
        assertNull(Hellas.session.value)
        assertNull(Hellas.api.session)
        waitUntil("offline") { Hellas._ws.value == "offline" }
        assertNotNull(Hellas.store.find("103", "f1"))
        // The saved store_v1 entry must still contain the text f1; takeIf turns its absence into
        // null, which fails assertNotNull.
        assertNotNull(Hellas.vault.read("store_v1")!!.toString(Charsets.UTF_8).takeIf { "f1" in it })
        server.shutdown()
    }
}
