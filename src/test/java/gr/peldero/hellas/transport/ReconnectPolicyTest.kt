/*
 * Checks that ReconnectPolicy retries close code 4408 at once on attempt 1 but backs off 4 000 ms
 * on attempt 3.
 */
package gr.peldero.hellas.transport

import org.junit.Assert.assertEquals
import org.junit.Test

class ReconnectPolicyTest {
    @Test
    fun repeatedHelloTimeoutsBackOffAfterTheFirstRetry() {
        val p = ReconnectPolicy()
        assertEquals(Plan(ReconnectAction.NOW, 0), p.plan(4408, 1))
        assertEquals(Plan(ReconnectAction.BACKOFF, 4_000), p.plan(4408, 3))
    }
}
