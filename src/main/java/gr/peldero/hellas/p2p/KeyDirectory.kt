package gr.peldero.hellas.p2p

import gr.peldero.hellas.net.ApiException
import gr.peldero.hellas.net.Claimed
import java.io.FileNotFoundException
import java.io.SyncFailedException
import org.json.JSONException

/**
 * Κατάλογος κλειδιών παραληπτών.
 */
interface KeyDirectory {
    /**
     * Defaults fit implementations without a cache: claimFresh is plain claim, and a null
     * cachedClaim means nothing cached, so callers must claim over the network.
     */
    @Throws(ApiException::class, FileNotFoundException::class, SyncFailedException::class, JSONException::class)
    suspend fun claim(number: String): List<Claimed>

    /**
     * Κλειδιά χωρίς cache. Προεπιλογή το claim().
     */
    @Throws(ApiException::class, FileNotFoundException::class, SyncFailedException::class, JSONException::class)
    suspend fun claimFresh(number: String): List<Claimed> = claim(number)

    /** Άμεσα, χωρίς δίκτυο, τα τοπικά cached κλειδιά παραλήπτη αν υπάρχουν. Προεπιλογή null. */
    fun cachedClaim(number: String): List<Claimed>? = null
}
