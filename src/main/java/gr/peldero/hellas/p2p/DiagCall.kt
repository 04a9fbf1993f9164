package gr.peldero.hellas.p2p

import org.json.JSONObject

/**
 * Reports call-quality diagnostics (path, rtt, loss, duration, setup time, peer and quality
 * summary) to the control server. Failures are ignored.
 */
suspend fun diagCall(path: String, rtt: Int?, loss: Double?, durationS: Int,
                     setupMs: Int?, to: String, q: JSONObject) {
    runCatching {
        // The fifth argument is always passed as 0; callers cannot set it.
        Hellas.api.diagCall(path, rtt, loss, durationS, 0, setupMs, to, q)
    }
}
