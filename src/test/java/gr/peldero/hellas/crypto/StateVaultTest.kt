/*
 * Writes a blob through StateVault and reads it back. It then checks that the file under
 * noBackupFilesDir/vault does not show the text, and that flipping one bit of the stored file
 * makes read fail rather than return data.
 */
package gr.peldero.hellas.crypto

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StateVaultTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun sealedBlobsRoundTripAndTamperingIsAnError() {
        val v = StateVault.get(ctx)
        v.write("store_v1", "γεια".toByteArray())
        assertArrayEquals("γεια".toByteArray(), v.read("store_v1"))
        val f = File(ctx.noBackupFilesDir, "vault/store_v1")
        assertTrue(String(f.readBytes(), Charsets.ISO_8859_1).indexOf("γεια") < 0)
        // Flips the lowest bit of the final byte and writes the file back.
        val b = f.readBytes(); b[b.size - 1] = (b[b.size - 1].toInt() xor 1).toByte(); f.writeBytes(b)
        assertTrue(runCatching { v.read("store_v1") }.isFailure)
        v.delete("store_v1")
        assertNull(v.read("store_v1"))
        // Under Robolectric the vault reports SOFTWARE as its security level.
        assertEquals("SOFTWARE", v.securityLevel())
    }
}
