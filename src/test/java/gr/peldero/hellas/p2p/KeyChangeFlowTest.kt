package gr.peldero.hellas.p2p

import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyChangeFlowTest {
    @Test
    fun aPeerWhoseKeyChangedIsBlockedUntilTheNewKeyIsAccepted() = twoPhones {
        Hellas.sendText("102", "γεια")
        waitUntil("the answer") { lastMessage("102") { it.body == "got: γεια" } != null }
        assertFalse(Hellas.isBlocked("102"))
        // The other phone's device is revoked and signs in again with new keys.
        Hellas.sendText("102", "!rekey")
        waitUntil("the old device gone") { Hellas.sessions.devicesOf("102").isEmpty() && Hellas.online.value["102"] == false }
        waitUntil("the other phone back", 60_000) { Hellas.online.value["102"] == true }
        Hellas.sendText("102", "μετά")
        waitUntil("blocked") { Hellas.isBlocked("102") }
        // Accepting the new key unblocks the number, and texts reach the new keys.
        Hellas.acceptKeyChange("102")
        assertFalse(Hellas.isBlocked("102"))
        waitUntil("the answer under the new key", 60_000) { lastMessage("102") { it.body == "got: μετά" } != null }
    }
}
