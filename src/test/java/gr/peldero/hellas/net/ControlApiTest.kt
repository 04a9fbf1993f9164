/*
 * Runs ControlApi against a ControlServer started in-process for each test instance, with
 * hellas.server pointed at it before each test and shut down after. Tests sign in seeded accounts
 * and use otherPhone() clients as further devices on the same server. A fresh ControlApi(ctx) sees
 * the stored session, which is how persistence is checked. Failures are read as ApiException codes
 * and messages. The tests cover login errors, token refresh and device revocation, invites,
 * key-package claims with caching and throttling, and one-time recovery codes.
 */
package gr.peldero.hellas.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import gr.peldero.hellas.data.InviteLink
import gr.peldero.hellas.p2p.otherPhone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.ControlServer

@RunWith(RobolectricTestRunner::class)
class ControlApiTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A field initializer, so each test method's new instance gets its own server.
     */
    private val server = ControlServer().start()

    @Before fun pointAtServer() { System.setProperty("hellas.server", server.url) }
    @After fun stop() = server.shutdown()

    private fun phone() = otherPhone()

    /**
     * Runs the block and returns what it threw as an ApiException.
     */
    private suspend fun failure(block: suspend () -> Unit) = runCatching { block() }.exceptionOrNull() as ApiException

    @Test
    fun loginThenAuthedCallsAndTheServersDetailOnAWrongPassword() = runBlocking {
        val api = ControlApi(ctx)
        val e = failure { api.login("maria", "λάθος κωδικός", "Pixel") }
        assertEquals(401, e.code)
        assertEquals("Λάθος στοιχεία σύνδεσης", e.message)
        assertNull(api.session)
        // Spaces around the login name are accepted; the session's number is 101.
        val s = api.login(" maria ", "maria-secret-101", "Pixel")
        assertEquals("101", s.number)
        assertTrue(api.directory().contains(DirEntry("102", "Νίκος")))
        // The device id outlives the session, so the next login is the same device.
        api.logout()
        assertNull(ControlApi(ctx).session)
        assertEquals(s.deviceId, api.login("101", "maria-secret-101", "Pixel").deviceId)
    }

    @Test
    fun anExpiredTokenRefreshesAndRetriesAndARefusedRefreshSignsOut() = runBlocking {
        val api = ControlApi(ctx)
        val s = api.login("101", "maria-secret-101", "Pixel")
        // With access tokens expired, directory() still succeeds: the api refreshes, retries,
        // rotates both tokens and stores the new session.
        server.expireAccessTokens()
        assertTrue(api.directory().isNotEmpty())
        val next = api.session!!
        assertNotEquals(s.access, next.access)
        assertNotEquals(s.refresh, next.refresh)
        assertEquals(next, ControlApi(ctx).session)

        var loggedOut = false
        api.onLoggedOut = { loggedOut = true }
        val tablet = phone()
        tablet.login("maria", "maria-secret-101", "Tablet")
        // Another device on the same account revokes this one, so its refresh is refused: the call
        // fails with 401, onLoggedOut runs and the stored session is cleared.
        tablet.revokeDevice(s.deviceId)
        assertEquals(401, failure { api.directory() }.code)
        assertTrue(loggedOut)
        assertNull(api.session)
        assertNull(ControlApi(ctx).session)
        val left = tablet.myDevices()
        assertEquals(1, left.size)
        // Only the tablet is left, and it is marked as the current device.
        assertTrue(left[0].getBoolean("current"))
    }

    @Test
    fun anInviteMakesOneAccountAndInvitesListAndRevoke() = runBlocking {
        val admin = ControlApi(ctx)
        admin.login("admin", "admin-secret-100", "Pixel")
        val (code, qr) = admin.createInvite("Σοφία")
        assertEquals(code, InviteLink.parse(qr).code)
        val (spare, _) = admin.createInvite("δεύτερη")

        val s = phone().redeem(code, "sofia", "sofia-secret-1", "Σοφία", "Phone")
        // The redeemed account gets a new number, none of the seeded ones.
        assertFalse(s.number in setOf("100", "101", "102", "103"))
        assertEquals("Σοφία", s.displayName)
        // A code that has already been redeemed is refused with 410.
        assertEquals(410, failure { phone().redeem(code, null, null, null, "Phone") }.code)
        assertEquals(s.number, phone().login("sofia", "sofia-secret-1", "Tablet").number)

        val id = admin.invites().first.first { it.note == "δεύτερη" }.id
        admin.revokeInvite(id)
        val (list, limit, open) = admin.invites()
        assertEquals("used", list.first { it.note == "Σοφία" }.status)
        assertEquals("Σοφία (#${s.number})", list.first { it.note == "Σοφία" }.joined)
        assertEquals("revoked", list.first { it.id == id }.status)
        // invites() gives the list, the limit and the open count; with one invite used and one
        // revoked, none are open.
        assertEquals(ControlServer.INVITE_LIMIT to 0, limit to open)
        assertEquals(410, failure { phone().redeem(spare, null, null, null, "Phone") }.code)
    }

    @Test
    fun aClaimTakesOnePackagePerDeviceAndIsThrottled() = runBlocking {
        val phone = phone()
        phone.login("102", "nikos-secret-102", "Phone")
        phone.putCredential("Y3JlZA==")
        phone.uploadKeyPackages(listOf("a", "b", "c", "d"))
        val tablet = phone()
        tablet.login("102", "nikos-secret-102", "Tablet")
        tablet.uploadKeyPackages(listOf("x"))

        val api = ControlApi(ctx)
        api.login("101", "maria-secret-101", "Pixel")
        val first = api.claim("102")
        // A claim takes the first package of each device: a from the phone and x from the tablet.
        assertEquals(setOf("a", "x"), first.map { it.keyPackage }.toSet())
        assertEquals("Y3JlZA==", first.first { it.deviceId == phone.session!!.deviceId }.credentialPub)
        // Within two minutes the cached answer comes back and no package is spent.
        assertEquals(first, api.claim("102"))
        // Four uploaded and one spent, so the phone has 3 left.
        assertEquals(3, phone.keyCount())

        // A forced claim spends b; the tablet has no packages left, so its entry has none.
        assertEquals(setOf("b", null), api.claim("102", force = true).map { it.keyPackage }.toSet())
        api.claim("102", force = true)
        // The third forced claim in a row is throttled with 429 and the message below; a, b and c
        // are spent, so one package is left.
        assertEquals(429, failure { api.claim("102", force = true) }.code)
        assertEquals("claim backoff", failure { api.claim("102", force = true) }.message)
        assertEquals(1, phone.keyCount())
    }

    @Test
    fun recoveryCodesWorkOnceEach() = runBlocking {
        val api = ControlApi(ctx)
        api.login("eleni", "eleni-secret-103", "Pixel")
        // Generating codes needs the account password; a wrong one gets 403.
        assertEquals(403, failure { api.recoveryGenerate("λάθος κωδικός") }.code)
        val codes = api.recoveryGenerate("eleni-secret-103")
        assertEquals(codes.size, api.recoveryLeft())

        // recover returns how many codes are left; each code works only once.
        assertEquals(codes.size - 1, phone().recover("eleni", codes[0], "new-secret-103"))
        assertEquals(401, failure { phone().recover("eleni", codes[0], "other-secret-103") }.code)
        assertEquals(codes.size - 2, phone().recover("eleni", codes[1], "other-secret-103"))
        // The second recovery replaced the password set by the first, so that one is now refused.
        assertEquals(401, failure { phone().login("eleni", "new-secret-103", "Tablet") }.code)
        assertEquals("103", phone().login("eleni", "other-secret-103", "Tablet").number)
    }
}
