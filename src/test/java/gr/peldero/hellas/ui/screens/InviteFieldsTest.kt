/*
 * Checks two functions of InviteFields: check, which gives null for an accepted username and
 * password and non-null otherwise, and codeFrom, which pulls an invite code out of bare text,
 * links and surrounding prose.
 */
package gr.peldero.hellas.ui.screens

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class InviteFieldsTest {
    @Test
    fun usernamesAreLowercaseLatinDigitsAndDotUnderscoreEqualsDashOfThreeToThirtyTwo() {
        assertNull(InviteFields.check("maria.k", ""))
        // Capitals and outer spaces pass, and twelve-chars has exactly 12 characters. An empty
        // password also passes, but one of five characters does not.
        assertNull(InviteFields.check(" Nikos_2=a-b ", "twelve-chars"))
        for (bad in listOf("ma", "a".repeat(33), "μαρία", "maria k", "maria@k", "12345"))
            assertNotNull(bad, InviteFields.check(bad, ""))
        assertNotNull(InviteFields.check("maria", "short"))
    }

    @Test
    fun codeFromTakesTheCodeOutOfAPastedLinkOrMessage() {
        val code = "AbC-d_0123456789xyz"
        assertEquals(code, InviteFields.codeFrom(" $code "))
        assertEquals(code, InviteFields.codeFrom("https://chat.example/app/#c=$code&x=1"))
        assertEquals(code, InviteFields.codeFrom("1) Πάτησε αυτό το link: https://chat.example/app/#c=$code\n2) Πάτησε «Λήψη»."))
        assertEquals(code, InviteFields.codeFrom("(https://chat.example/app/#c=$code)."))
    }
}
