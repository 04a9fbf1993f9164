package gr.peldero.hellas.net

import org.json.JSONObject

/** Creates an invite valid for 72 hours; returns its code and QR payload. */
suspend fun ControlApi.createInvite(note: String = ""): Pair<String, String> {
    val b = JSONObject().put("note", note).put("ttl_hours", 72)
    val r = authed("POST", "/invites/create", b)
    // Missing fields come back as empty strings, not as an error.
    return r.optString("code") to r.optString("qr_payload")
}
