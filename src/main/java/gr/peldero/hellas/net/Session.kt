/*
 * Session holds the login tokens and account identity. toJson writes it as a compact JSON string
 * under short keys, and fromJson reads those same keys back, so the two must change together.
 * fromApi builds a Session from a server response and turns the relative expires_in seconds into
 * an absolute millisecond expiry: with now = 1,000 and no expires_in, the default of 3600 gives
 * 1,000 + 3,600,000.
 */
package gr.peldero.hellas.net

import org.json.JSONObject

/**
 * The login session: tokens plus the identity the rest of the app needs.
 */
data class Session(
    val access: String,
    val accessExp: Long,
    val refresh: String,
    val accountId: String,
    val deviceId: String,
    val number: String,
    val username: String,
    val displayName: String
) {
    /**
     * The short keys here are the stored format that fromJson expects.
     */
    fun toJson(): String = JSONObject()
        .put("a", access).put("ax", accessExp)
        .put("r", refresh).put("acc", accountId)
        .put("dev", deviceId).put("num", number)
        .put("u", username).put("dn", displayName)
        .toString()

    companion object {
        fun fromJson(s: String): Session {
            val o = JSONObject(s)
            // A missing required key makes getString or getLong throw a JSONException. Only "u"
            // and "dn" are read with optString, so those two may be absent.
            return Session(
                access = o.getString("a"),
                accessExp = o.getLong("ax"),
                refresh = o.getString("r"),
                accountId = o.getString("acc"),
                deviceId = o.getString("dev"),
                number = o.getString("num"),
                username = o.optString("u"),
                displayName = o.optString("dn")
            )
        }

        /** Build from an API response body; the access expiry is [now] plus expires_in seconds. */
        fun fromApi(j: JSONObject, now: Long = System.currentTimeMillis()): Session =
            Session(
                access = j.getString("access_token"),
                accessExp = now + j.optLong("expires_in", 3600) * 1000,
                refresh = j.getString("refresh_token"),
                accountId = j.getString("account_id"),
                deviceId = j.getString("device_id"),
                number = j.optString("number"),
                username = j.optString("username"),
                displayName = j.optString("display_name")
            )
    }
}
