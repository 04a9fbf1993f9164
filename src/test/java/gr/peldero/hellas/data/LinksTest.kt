/*
 * Parses invite links and contact QR strings. An invite code is read from the fragment, bare or as
 * c=, and is valid only at 16 to 128 chars. A contact QR gives 1 to 8 digits from an add= fragment
 * or a hellas: prefix, with spaces trimmed, and null for anything else.
 */
package gr.peldero.hellas.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class LinksTest {
    @Test
    fun inviteLinksNeedACodeOfSixteenToOneHundredTwentyEightChars() {
        // Exactly 16 chars, the lowest length accepted.
        val code = "abcdefghijklmnop"
        assertEquals(code, InviteLink.parse("https://chat.example/i#c=$code&x=1").code)
        assertEquals(code, InviteLink.parse("https://chat.example/i#$code").code)
        assertFalse(InviteLink.parse("https://chat.example/i#c=short").valid)
        // 129 chars, one past the highest length accepted.
        assertFalse(InviteLink.parse("https://chat.example/i#c=" + "a".repeat(129)).valid)
        assertFalse(InviteLink.parse("https://chat.example/i").valid)
        assertFalse(InviteLink.parse(null).valid)
    }

    @Test
    fun contactQrCarriesOneToEightDigits() {
        assertEquals("1234", ContactQr.parse(ContactQr.link("1234")))
        assertEquals("123", ContactQr.parse("x#add=123&x=1"))
        assertEquals("42", ContactQr.parse(" hellas:42 "))
        assertNull(ContactQr.parse("hellas:"))
        // Nine digits, one more than the eight allowed.
        assertNull(ContactQr.parse("hellas:123456789"))
        assertNull(ContactQr.parse("#add=12a"))
        assertNull(ContactQr.parse("https://other.example/42"))
    }
}
