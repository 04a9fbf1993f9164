package gr.peldero.hellas.net

/**
 * ICE server configuration: TURN [uris], [stun] URIs and their credentials.
 */
data class Turn(
    val uris: List<String>,
    val stun: List<String>,
    val username: String,
    val credential: String,
    val ttl: Long,
    val at: Long
)
