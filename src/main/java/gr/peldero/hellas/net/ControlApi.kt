/*
 * Wraps the control-plane HTTP API, where every request passes through exec, which builds an
 * OkHttp call against base on the IO dispatcher and turns transport errors and non-2xx replies
 * into ApiException. authed attaches the session's bearer token, refreshing it just before expiry
 * or after one 401. refresh rotates tokens under a mutex and persists the new session in the
 * vault. Single-number claims pass a per-number ClaimThrottle and fill two in-memory maps: cached
 * claim results, and number → device → credential, which knownDevices and devicesOf read. TURN
 * credentials are cached in memory until two minutes before their TTL ends.
 */
package gr.peldero.hellas.net

import android.content.Context
import android.util.Log
import gr.peldero.hellas.crypto.StateVault
import gr.peldero.hellas.p2p.SealedStore
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** JSONArray → list of JSONObjects / non-empty strings; null gives an empty list. */
fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
/**
 * Entries that optString returns as an empty string are dropped, so an absent index never yields a
 * blank URI.
 */
fun JSONArray?.strs(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }.filter { it.isNotEmpty() }

/** Client του control plane. */
class ControlApi(
    private val vault: SealedStore,
    val http: OkHttpClient = defaultHttp(),
    private val base: String = ApiConfig.BASE,
) {
    /**
     * Hands StateVault the application context rather than the caller's context, and keeps the
     * default HTTP client and base.
     */
    constructor(ctx: Context) : this(StateVault.get(ctx.applicationContext))

    /**
     * Written only by init, store and forgetSession; readers see either the old or the new session
     * object, never a half-updated one.
     */
    @Volatile var session: Session? = null
        private set
    /**
     * Invoked by refresh only after the server rejects the refresh token with a 401 and the
     * session has already been forgotten.
     */
    @Volatile var onLoggedOut: (() -> Unit)? = null
    private val json = "application/json; charset=utf-8".toMediaType()
    private val refreshLock = Mutex()

    init {
        // Any read or parse failure leaves the client signed out instead of failing construction.
        session = runCatching {
            vault.read(SESSION)?.let { Session.fromJson(String(it)) }
        }.getOrNull()
    }

    /**
     * The DEVICE entry survives forgetSession, so the device id outlives a logout; the session's
     * id is only a fallback.
     */
    val storedDeviceId: String?
        get() = runCatching { vault.read(DEVICE)?.let(::String) }.getOrNull() ?: session?.deviceId

    // ───── session lifecycle ─────

    /** Stores a new number in the session; false when signed out, blank or unchanged. */
    fun updateNumber(number: String): Boolean {
        val s = session ?: return false
        if (number.isBlank() || number == s.number) return false
        store(s.copy(number = number))
        return true
    }

    /**
     * Updates memory first, then persists both the session and its device id.
     */
    private fun store(s: Session) { session = s; vault.write(SESSION, s.toJson().toByteArray()); vault.write(DEVICE, s.deviceId.toByteArray()) }
    /**
     * Deletes only SESSION and keeps DEVICE, so the next login can send the same device_id.
     */
    fun forgetSession() { session = null; vault.delete(SESSION) }

    // ───── raw exec ─────

    private suspend fun exec(method: String, path: String, body: JSONObject?, token: String?): JSONObject =
        withContext(Dispatchers.IO) {
            // path is appended verbatim and must start with "/", e.g. base ending "/api/v3" plus
            // "/me".
            val req = Request.Builder().url("$base$path").header("Accept", "application/json")
            if (token != null) req.header("Authorization", "Bearer $token")
            val payload = body?.toString()?.toRequestBody(json)
            // OkHttp requires a body for POST, PUT and PATCH, so a bodyless call sends "{}";
            // DELETE may go without one.
            when (method) { "GET" -> req.get(); "DELETE" -> req.delete(payload); else -> req.method(method, payload ?: "{}".toRequestBody(json)) }
            // Failures with no HTTP response become code 0, which authed and refresh never treat
            // as a logout.
            val r = try { http.newCall(req.build()).execute() } catch (e: Exception) {
                Log.w(API_TAG, "exec $method $base$path → ${e.javaClass.name}: ${e.message}")
                throw ApiException(0, "Δεν υπάρχει σύνδεση με τον διακομιστή", e)
            }
            // use closes the response on both the error and the success path.
            r.use {
                val txt = it.body?.string().orEmpty()
                if (!it.isSuccessful) {
                    // The server's JSON "detail" string becomes the message; otherwise, e.g. a 404
                    // HTML page, a generic message carrying the code is used.
                    val detail = runCatching { JSONObject(txt).opt("detail") }.getOrNull()
                    throw ApiException(it.code, (detail as? String) ?: "Σφάλμα ${it.code}")
                }
                if (txt.isBlank()) JSONObject() else JSONObject(txt)
            }
        }

    /** Authed call με transparent refresh. */
    suspend fun authed(method: String, path: String, body: JSONObject? = null): JSONObject {
        val s = session ?: throw ApiException(401, "Δεν είστε συνδεδεμένοι")
        // accessExp is in epoch milliseconds; with under 60 s left, the token is refreshed before
        // the call is sent.
        val access = if (s.accessExp - System.currentTimeMillis() < 60_000) refresh(s.access) else s.access
        try {
            return exec(method, path, body, access)
        } catch (e: ApiException) {
            // Only a 401 is retried, and only once; every other ApiException propagates.
            if (e.code != 401) throw e
        }
        // Passing the token just used lets refresh see whether a concurrent caller has already
        // rotated it.
        val fresh = refresh(access)
        return exec(method, path, body, fresh)
    }

    /**
     * The current access token, refreshed when it expires within a minute;
     * null while signed out or when the refresh fails.
     */
    suspend fun accessToken(): String? {
        val s = session ?: return null
        // A failed refresh becomes null here, but a 401 inside refresh still signs the user out.
        return if (s.accessExp - System.currentTimeMillis() < 60_000) runCatching { refresh(s.access) }.getOrNull() else s.access
    }

    /** Refresh με rotation + επανάχρηση σε ταυτόχρονα 401. */
    suspend fun refresh(staleAccess: String): String = refreshLock.withLock {
        val cur = session ?: throw ApiException(401, "Δεν είστε συνδεδεμένοι")
        // άλλο νήμα μόλις ανανέωσε → επαναχρησιμοποίησε
        if (cur.access != staleAccess && cur.accessExp - System.currentTimeMillis() > 60_000) return cur.access
        try {
            // Sent without a bearer token; the refresh token travels in the body, and the response
            // replaces both tokens.
            val r = exec("POST", "/auth/refresh", JSONObject().put("refresh_token", cur.refresh), null)
            val next = Session.fromApi(r)
            store(next)
            return next.access
        } catch (e: ApiException) {
            // Only a 401 ends the session; network (0) or server errors keep it so a later call
            // can retry.
            if (e.code == 401) { forgetSession(); onLoggedOut?.invoke() }
            throw e
        }
    }

    // ───── onboarding ─────

    suspend fun login(login: String, password: String, deviceName: String): Session {
        val body = JSONObject().put("login", login.trim()).put("password", password)
            .put("device_name", deviceName).put("platform", "android")
        // Reusing the stored id lets the server keep one device identity across logins.
        storedDeviceId?.let { body.put("device_id", it) }   // μονιμοποίηση ταυτότητας deviceId
        val r = exec("POST", "/auth/login", body, null)
        return Session.fromApi(r).also { store(it) }
    }

    suspend fun redeem(code: String, username: String?, password: String?, displayName: String?, deviceName: String): Session {
        val body = JSONObject().put("code", code).put("device_name", deviceName).put("platform", "android")
        if (!username.isNullOrBlank()) body.put("username", username.trim())
        // Blank username and display name are omitted, but the password is checked only for
        // emptiness, so a whitespace password is still sent.
        if (!password.isNullOrEmpty()) body.put("password", password)
        if (!displayName.isNullOrBlank()) body.put("display_name", displayName.trim())
        val r = exec("POST", "/invites/redeem", body, null)
        return Session.fromApi(r).also { store(it) }
    }

    suspend fun logout() {
        // A failed server logout is ignored; the local session is always forgotten.
        runCatching { authed("POST", "/auth/logout") }
        forgetSession()
    }

    // ───── invites ─────

    data class MyInvite(
        val id: String,
        val note: String,
        val expiresAt: Long,
        val status: String,
        val joined: String?,
    )

    suspend fun invites(): Triple<List<MyInvite>, Int, Int> {
        val r = authed("GET", "/invites")
        val list = r.optJSONArray("invites")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()
            .map { o ->
                val j = o.optJSONObject("joined")
                // joined is rendered as "name (#number)" when the invite has been used.
                MyInvite(
                    id = o.optString("id"), note = o.optString("note"),
                    expiresAt = o.optLong("expires_at"), status = o.optString("status"),
                    joined = j?.let { "${it.optString("name")} (#${it.optString("number")})" },
                )
            }
        /**
         * Returns the invites plus the server's limit and open counts, each 0 when absent.
         */
        return Triple(list, r.optInt("limit"), r.optInt("open"))
    }

    /**
     * Unlike enc, the id is encoded without trimming.
     */
    suspend fun revokeInvite(id: String) { authed("POST", "/invites/${URLEncoder.encode(id, "UTF-8")}/revoke") }

    // ───── recovery codes ─────

    suspend fun recoveryLeft(): Int = authed("GET", "/me/recovery-codes").optInt("remaining")

    suspend fun recoveryGenerate(password: String): List<String> {
        val r = authed("POST", "/me/recovery-codes", JSONObject().put("password", password))
        val a = r.optJSONArray("codes") ?: return emptyList()
        // Unlike strs, empty codes are kept.
        return (0 until a.length()).map { a.optString(it) }
    }

    /**
     * Unauthenticated; returns how many recovery codes remain.
     */
    suspend fun recover(username: String, code: String, newPassword: String): Int =
        exec("POST", "/auth/recover", JSONObject().put("username", username.trim())
            .put("code", code.trim()).put("new_password", newPassword), null).optInt("remaining")

    // ───── me / directory ─────

    suspend fun me(): JSONObject = authed("GET", "/me")
    suspend fun setDisplayName(name: String) { authed("PATCH", "/me", JSONObject().put("display_name", name)) }

    suspend fun directory(): List<DirEntry> =
        authed("GET", "/directory").optJSONArray("entries").objs().map { DirEntry(it.optString("number"), it.optString("name")) }

    suspend fun lookup(number: String): DirEntry {
        val o = authed("GET", "/lookup/${enc(number)}")
        return DirEntry(o.optString("number"), o.optString("name"))
    }

    // ───── devices ─────

    suspend fun myDevices(): List<JSONObject> = authed("GET", "/devices").optJSONArray("devices").objs()
    suspend fun revokeDevice(id: String) { authed("DELETE", "/devices/${enc(id)}") }

    // ───── E2E keys ─────

    suspend fun putCredential(credB64: String) { authed("PUT", "/keys/credential", V3Wire.credentialBody(credB64)) }

    suspend fun uploadKeyPackages(kps: List<String>): Int =
        authed("POST", "/keys/packages", V3Wire.packagesBody(kps)).optInt("available")

    suspend fun keyCount(): Int = V3Wire.keyCount(authed("GET", "/keys/count"))

    // ───── contacts ─────

    suspend fun claim(numbers: List<String>): Map<String, List<Claimed>> {
        // Input is normalized, e.g. [" 30", "30", ""] becomes ["30"]; an empty result sends no
        // request.
        val nums = numbers.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (nums.isEmpty()) return emptyMap()
        val out = V3Wire.parseClaim(authed("POST", "/keys/claim", V3Wire.claimBody(nums)))
        // Every claimed device's credential is recorded for knownDevices.
        for ((number, devices) in out) noteDevices(number, devices)
        return out
    }

    /**
     * Claims one peer's devices, serialized under [claimLock] and gated by
     * [claimThrottle]; a throttled call returns the cached list.
     */
    suspend fun claim(number: String, force: Boolean = false): List<Claimed> {
        // The mutex makes the throttle check, network claim and cache update one step per caller,
        // so two callers cannot both pass mayNetwork for the same number.
        claimLock.withLock {
        val k = number.trim()
        val slot = claims.getOrPut(k) { ClaimSlot() }
        val now = System.currentTimeMillis()
        if (!claimThrottle.mayNetwork(k, force)) {
            // A forced call blocked by 429 backoff fails loudly; a call held only by the
            // min-interval gets the cached list, possibly empty.
            if (force && claimThrottle.blockedForMs(k) > 0) {
                throw ApiException(429, "claim backoff")
            }
            return slot.list
        }
        val out = try {
            claim(listOf(k))
        } catch (e: ApiException) {
            // Every failure stamps lastNet, and a 429 also lengthens the backoff, before the error
            // is rethrown.
            claimThrottle.onFailure(k, e.code)
            throw e
        }
        // A number absent from the response caches an empty list.
        val list = out[k].orEmpty()
        claimThrottle.onSuccess(k)
        slot.net = now
        slot.at = now
        slot.list = list
        return list
        }
    }

    /** Cached claim snapshot; never touches the network. */
    fun cachedClaim(number: String): List<Claimed>? {
        val slot = claims[number.trim()] ?: return null
        // at == 0 means never fetched or invalidated, which is how null differs from a cached
        // empty list.
        if (slot.at == 0L) return null
        return slot.list
    }

    /** Marks every cached claim stale. */
    fun invalidateClaims() {
        // Only the timestamp is reset; the list stays, so a throttled claim can still return it.
        for (slot in claims.values) slot.at = 0
    }

    /** Marks one peer's cached claim stale, leaving the others untouched. */
    fun invalidateClaim(number: String) {
        claims[number.trim()]?.at = 0
    }

    /** Records a contact's claimed devices with their credentials. */
    fun noteDevices(number: String, list: List<Claimed>) {
        val k = number.trim()
        if (k.isEmpty()) return
        val map = directory.getOrPut(k) { ConcurrentHashMap() }
        // Devices with empty ids are skipped; newer credentials overwrite older ones.
        for (d in list) if (d.deviceId.isNotEmpty()) map[d.deviceId] = d.credentialPub
    }

    /** Records a contact's device ids without overwriting known credentials. */
    fun noteDeviceIds(number: String, deviceIds: List<String>) {
        val k = number.trim()
        if (k.isEmpty() || deviceIds.isEmpty()) return
        val map = directory.getOrPut(k) { ConcurrentHashMap() }
        // "" marks an unknown credential without replacing a known one.
        for (id in deviceIds) if (id.isNotEmpty()) map.putIfAbsent(id, "")
    }

    /** Forgets a revoked device and marks the contact's claim stale. */
    fun noteRevoked(number: String, deviceId: String) {
        val k = number.trim()
        directory[k]?.remove(deviceId)
        // The claim is marked stale so cachedClaim returns null until the next successful claim.
        claims[k]?.at = 0
    }

    /**
     * Blank ids are filtered out; each device is built with the fixed values shown.
     */
    fun knownDevices(number: String): List<PeerDevice> =
        directory[number.trim()]?.filterKeys { it.isNotEmpty() }
            ?.map { (id, credB64) -> PeerDevice(id, "android", credB64, "", false) }
            ?: emptyList()

    suspend fun devicesOf(number: String): List<PeerDevice> {
        // Known devices short-circuit the network; otherwise one claim is tried, its failure
        // swallowed, and the result may be empty.
        knownDevices(number).let { if (it.isNotEmpty()) return it }
        runCatching { claim(number) }
        return knownDevices(number)
    }

    // ───── TURN creds ─────

    private class ClaimSlot {
        /**
         * Time of the last successful claim; 0 means never fetched or stale.
         */
        var at = 0L
        var net = 0L
        var list: List<Claimed> = emptyList()
    }
    private val claimLock = Mutex()
    private val claimThrottle = ClaimThrottle()
    /** number → cached claim. */
    private val claims = ConcurrentHashMap<String, ClaimSlot>()
    /** number → deviceId → credential. */
    private val directory = ConcurrentHashMap<String, MutableMap<String, String>>()

    @Volatile private var turnCache: Turn? = null

    fun turnRecent(maxAgeMs: Long): Turn? {
        val c = turnCache ?: return null
        val age = System.currentTimeMillis() - c.at
        // Both limits apply: e.g. ttl 3600 gives a 3480 s validity, cut further by maxAgeMs; a
        // negative age from a clock step back is rejected.
        return if (age in 0 until maxAgeMs && age < (c.ttl - 120) * 1_000L) c else null
    }

    /**
     * TURN credentials, cached until two minutes before their TTL ends.
     * [fresh] always fetches and leaves the cache untouched.
     */
    suspend fun turn(fresh: Boolean = false): Turn {
        if (!fresh) turnCache?.let {
            // The 120 s margin keeps credentials from expiring during call setup.
            if (System.currentTimeMillis() - it.at < (it.ttl - 120) * 1_000L) return it
        }
        val o = authed("GET", "/turn/credentials")
        return Turn(
            o.optJSONArray("uris").strs(), o.optJSONArray("stun").strs(),
            o.optString("username"), o.optString("credential"),
            o.optLong("ttl", 3600), System.currentTimeMillis(),
        ).also { if (!fresh) turnCache = it }
    }

    /** Reports call quality to the diagnostics endpoint. */
    suspend fun diagCall(
        path: String,
        rttMs: Int?,
        lossPct: Double?,
        durationS: Int,
        reconnects: Int,
        setupMs: Int?,
        to: String? = null,
        metrics: JSONObject? = null,
    ) {
        val body = JSONObject().put("path", path).put("platform", "android").put("duration_s", durationS)
        rttMs?.let { body.put("rtt_ms", it) }
        lossPct?.let { body.put("loss_pct", it) }
        // only an all-digit peer is sent, cut to its first 8 digits
        to?.takeIf { it.isNotBlank() && it.all(Char::isDigit) }?.let { body.put("to", it.take(8)) }
        metrics?.let { body.put("metrics", it) }
        authed("POST", "/diag/call", body)
    }

    companion object {
        /**
         * Getters re-read ApiConfig on each access, so the system property is checked every time.
         */
        val BASE: String get() = ApiConfig.BASE
        val WSS: String get() = ApiConfig.WSS
        const val HOST = "chat.messenger.example"
        private const val SESSION = "session_v3"
        private const val DEVICE = "device_id"
        private const val API_TAG = "HellasApi"
        const val HELLO_TIMEOUT_MS = 10_000L
        const val CLAIM_MS = 120_000L
        const val CLAIM_429_BACKOFF_MS = 600_000L
        /**
         * Trims, then form-encodes, so a space becomes "+".
         */
        private fun enc(s: String) = URLEncoder.encode(s.trim(), "UTF-8")

        /**
         * Connecting may take 10 s and each read or write 20 s before the call fails as code 0.
         */
        internal fun defaultHttp(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
    }
}
