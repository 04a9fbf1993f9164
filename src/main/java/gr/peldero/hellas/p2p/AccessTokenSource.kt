package gr.peldero.hellas.p2p

/** Supplies the access token from [Hellas.api]. */
class AccessTokenSource {
    /**
     * Operator invoke lets an instance be called directly, as source().
     */
    suspend operator fun invoke(): String? = Hellas.api.accessToken()
}
