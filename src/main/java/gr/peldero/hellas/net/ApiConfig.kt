package gr.peldero.hellas.net

/**
 * Server endpoints. v3 is the current protocol; client code reads BASE/WSS
 * instead of building "/api/vN" strings or hardcoding the hostname.
 */
object ApiConfig {
    /**
     * Every URL here is built from this hostname, so changing it moves v2 and v3 together.
     */
    const val HOST = "chat.relay.example"

    /** Protocol v3 control-plane base. */
    const val V3_BASE = "https://$HOST/api/v3"
    const val V3_WSS = "wss://$HOST/api/v3/ws"

    /** The default endpoints (v3), under the `hellas.server` JVM property (default https://[HOST]). */
    val BASE: String get() = System.getProperty("hellas.server", "https://$HOST") + "/api/v3"
    val WSS: String get() = BASE.replaceFirst("http", "ws") + "/ws"

    /** The legacy v2 sub-API (`/api/v2/`). */
    const val V2_BASE = "https://$HOST/api/v2"
    const val V2_WSS = "wss://$HOST/api/v2/ws"

    /**
     * Resolves the v3 endpoints for a given host; without one, [HOST] is used,
     * giving the same URLs as [V3_BASE]/[V3_WSS].
     */
    fun base(host: String = HOST) = "https://$host/api/v3"
    /**
     * The host is inserted as-is, so pass a bare hostname with no scheme or path.
     */
    fun wss(host: String = HOST) = "wss://$host/api/v3/ws"
}
