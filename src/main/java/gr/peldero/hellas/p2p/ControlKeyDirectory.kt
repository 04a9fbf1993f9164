/*
 * Implements KeyDirectory by handing each lookup straight to Hellas.api, so claims come from the
 * shared API object the other classes here also use.
 */
package gr.peldero.hellas.p2p

import gr.peldero.hellas.net.ApiException
import gr.peldero.hellas.net.Claimed
import org.json.JSONException
import java.io.FileNotFoundException
import java.io.SyncFailedException

/** [KeyDirectory] that forwards to [Hellas.api]. */
class ControlKeyDirectory : KeyDirectory {
    @Throws(ApiException::class, FileNotFoundException::class, SyncFailedException::class, JSONException::class)
    override suspend fun claim(number: String): List<Claimed> = Hellas.api.claim(number)
    /**
     * Differs from claim only by passing true as the second argument to Hellas.api.claim.
     */
    @Throws(ApiException::class, FileNotFoundException::class, SyncFailedException::class, JSONException::class)
    override suspend fun claimFresh(number: String): List<Claimed> = Hellas.api.claim(number, true)
    /**
     * Not a suspend function, so it can be called outside a coroutine; the result is nullable.
     */
    override fun cachedClaim(number: String): List<Claimed>? = Hellas.api.cachedClaim(number)
}
