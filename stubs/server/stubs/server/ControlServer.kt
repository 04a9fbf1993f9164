/*
 * Stand-in for the app's control server: the /api/v3 endpoints that ControlApi and
 * the screens call and the /api/v3/ws WebSocket that SignalSocket speaks, with real state kept in memory. Accounts come from a seed file (seed.json beside
 * this folder), passwords are checked, access tokens expire and refresh tokens rotate; devices,
 * invites, recovery codes, key packages, directory, circle, TURN credentials, diag records and the
 * per-device /folders store live here; the socket relays sig/ring/push between connected devices and
 * pushes presence. Under /download/ it serves the self-updater's hellas-messenger.json and the APK it describes
 * (set with [release]). Built on OkHttp's MockWebServer (a Dispatcher routes every request; the socket is its
 * WebSocket upgrade). Tests start it in-process with ControlServer().start(); main() serves a given port.
 */
package stubs.server

import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.Timer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.schedule
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class ControlServer(seed: File = File("stubs/server/seed.json")) {
    /** Lifetime of the access tokens issued from now on, in seconds (sent as expires_in). */
    @Volatile var accessTtlSec = 3600L

    class Account(val id: String, val number: String, var username: String, var password: String, var name: String, val circleLimit: Int, val owner: Account?) {
        var joined = true
        var codes = mutableSetOf<String>()
    }

    class Device(val id: String, val account: Account, val name: String, val platform: String) {
        var refresh = ""
        var refreshExp = 0L
        var credential: String? = null
        val packages = ArrayDeque<String>()
        /** Sigs answered `offline`, drained by GET /folders. */
        val folder = ArrayDeque<JSONObject>()
        /** number → times of this device's recent claims of it. */
        val claims = HashMap<String, ArrayDeque<Long>>()
    }

    private class Invite(val id: String, val code: String, val owner: Account, val note: String, val expiresAt: Long, val member: Account?) {
        var status = "open"
        var joined: Account? = null
    }

    private class Access(val device: Device, val exp: Long)
    private class Fail(val code: Int, val detail: String) : Exception(detail)

    private val http = MockWebServer()
    private val rnd = SecureRandom()
    private val turnSecret = ByteArray(32).also(rnd::nextBytes)
    private val accounts = ArrayList<Account>()
    private val devices = LinkedHashMap<String, Device>()
    private val access = HashMap<String, Access>()
    private val invites = ArrayList<Invite>()
    private val circleSends = HashMap<Account, ArrayDeque<Long>>()
    private var releaseMeta: JSONObject? = null
    private var releaseApk = ByteArray(0)
    /** device id → its WebSocket, once that said hello. */
    private val conns = HashMap<String, Conn>()
    private val timer = Timer(true)
    /** Every POST /diag/call body, with who sent it and when (newest last). */
    val diag = ArrayList<JSONObject>()

    init {
        val a = JSONObject(seed.readText()).getJSONArray("accounts")
        for (i in 0 until a.length()) a.getJSONObject(i).let {
            accounts += Account(id("a"), it.getString("number"), it.optString("username"), it.getString("password"),
                it.optString("display_name"), it.optInt("circle_limit"), null)
        }
    }

    val url: String get() = "http://127.0.0.1:${http.port}"

    /** Listens on 127.0.0.1:[port] (0 = a free port). */
    fun start(port: Int = 0): ControlServer = apply {
        http.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = serve(request)
        }
        http.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun shutdown() = http.shutdown()

    /** The update host's release from now on: [apk] as hellas-messenger.apk, described by hellas-messenger.json with [sha256]. */
    @Synchronized fun release(versionCode: Long, version: String, apk: ByteArray, sha256: String = sha256(apk), notes: String = "") {
        releaseMeta = JSONObject().put("versionCode", versionCode).put("version", version).put("sha256", sha256).put("notes", notes)
        releaseApk = apk
    }

    /**
     * Every access token issued so far expires now, as when its lifetime has passed; refresh tokens stay good.
     * Sockets signed in with them close with 4401.
     */
    @Synchronized fun expireAccessTokens() {
        access.clear()
        for (c in conns.values) c.ws?.close(4401, "token expired")
    }

    private fun serve(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val p = url.pathSegments
        return try {
            if (p.size == 2 && p[0] == "download") return synchronized(this) {
                when (p[1]) {
                    "hellas-messenger.json" -> releaseMeta?.let { MockResponse().setHeader("Content-Type", "application/json").setBody(it.toString()) }
                    "hellas-messenger.apk" -> releaseMeta?.let { MockResponse().setBody(okio.Buffer().write(releaseApk)) }
                    else -> null
                } ?: throw Fail(404, "Δεν βρέθηκε")
            }
            if (p.size < 3 || p[0] != "api" || p[1] != "v3") throw Fail(404, "Δεν βρέθηκε")
            if (p.size == 3 && p[2] == "ws") return MockResponse().withWebSocketUpgrade(Conn())
            val text = r.body.readUtf8()
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val out = synchronized(this) { handle(r.method.orEmpty(), p.drop(2), body, url.host, r.getHeader("Authorization")) }
            MockResponse().setHeader("Content-Type", "application/json").setBody(out.toString())
        } catch (e: Exception) {
            val f = e as? Fail ?: Fail(400, "Μη έγκυρο αίτημα")
            MockResponse().setResponseCode(f.code).setHeader("Content-Type", "application/json")
                .setBody(JSONObject().put("detail", f.detail).toString())
        }
    }

    private fun handle(m: String, p: List<String>, b: JSONObject, host: String, auth: String?): JSONObject {
        val now = System.currentTimeMillis()
        val route = "$m " + p.joinToString("/")
        when (route) {
            "POST auth/login" -> {
                val login = b.optString("login").trim()
                val a = accounts.firstOrNull { it.joined && (it.number == login || it.username.equals(login, true)) }
                if (a == null || a.password.isEmpty() || a.password != b.optString("password")) throw Fail(401, "Λάθος στοιχεία σύνδεσης")
                return session(device(a, b.optString("device_id"), b))
            }
            "POST auth/refresh" -> {
                val t = b.optString("refresh_token")
                val d = devices.values.firstOrNull { t.isNotEmpty() && it.refresh == t && it.refreshExp > now }
                    ?: throw Fail(401, "Η σύνδεση έληξε· συνδεθείτε ξανά")
                return session(d)
            }
            "POST invites/redeem" -> {
                val inv = invites.firstOrNull { it.code == b.optString("code").trim() && status(it) == "open" && it.member?.joined != true }
                    ?: throw Fail(410, "Ο κωδικός πρόσκλησης δεν ισχύει ή έχει ήδη χρησιμοποιηθεί")
                val user = b.optString("username").trim()
                val pw = b.optString("password")
                checkPassword(pw, optional = true)
                if (user.isNotEmpty()) checkUsername(user, inv.member)
                val a = inv.member ?: Account(id("a"), nextNumber(), "", "", "", 0, null).also { accounts += it }
                if (user.isNotEmpty()) a.username = user
                if (pw.isNotEmpty()) a.password = pw
                b.optString("display_name").trim().let { if (it.isNotEmpty()) a.name = it }
                a.joined = true
                inv.status = "used"; inv.joined = a
                return session(device(a, "", b))
            }
            "POST auth/recover" -> {
                val a = accounts.firstOrNull { it.username.isNotEmpty() && it.username.equals(b.optString("username").trim(), true) }
                checkPassword(b.optString("new_password"), optional = false)
                if (a == null || !a.codes.remove(b.optString("code").trim())) throw Fail(401, "Λάθος όνομα χρήστη ή κωδικός ανάκτησης")
                a.password = b.optString("new_password")
                return JSONObject().put("remaining", a.codes.size)
            }
        }
        val dev = access[auth?.removePrefix("Bearer ").orEmpty()]?.takeIf { it.exp > now }?.device ?: throw Fail(401, "Μη έγκυρο ή ληγμένο διακριτικό")
        val me = dev.account
        return when {
            route == "POST auth/logout" -> { drop(dev); JSONObject() }
            route == "GET me" -> me(me)
            route == "PATCH me" -> { me.name = b.optString("display_name").trim(); me(me) }
            route == "GET me/recovery-codes" -> JSONObject().put("remaining", me.codes.size)
            route == "POST me/recovery-codes" -> {
                if (me.password.isEmpty() || me.password != b.optString("password")) throw Fail(403, "Λάθος κωδικός")
                me.codes = MutableList(10) { recoveryCode() }.toMutableSet()
                JSONObject().put("codes", JSONArray(me.codes))
            }
            route == "GET invites" -> {
                val mine = invites.filter { it.owner === me && it.member == null }
                JSONObject().put("invites", JSONArray(mine.map { i ->
                    JSONObject().put("id", i.id).put("note", i.note).put("expires_at", i.expiresAt).put("status", status(i))
                        .put("joined", i.joined?.let { JSONObject().put("name", name(it)).put("number", it.number) } ?: JSONObject.NULL)
                })).put("limit", INVITE_LIMIT).put("open", mine.count { status(it) == "open" })
            }
            route == "POST invites/create" -> {
                if (invites.count { it.owner === me && it.member == null && status(it) == "open" } >= INVITE_LIMIT)
                    throw Fail(403, "Έφτασες το όριο ανοιχτών προσκλήσεων")
                val inv = invite(me, b.optString("note"), b.optLong("ttl_hours", 72), null)
                JSONObject().put("code", inv.code).put("qr_payload", link(inv))
            }
            m == "POST" && p.size == 3 && p[0] == "invites" && p[2] == "revoke" -> {
                val inv = invites.firstOrNull { it.id == p[1] && it.owner === me } ?: throw Fail(404, "Δεν βρέθηκε η πρόσκληση")
                if (status(inv) != "open") throw Fail(409, "Η πρόσκληση δεν είναι ανοιχτή")
                inv.status = "revoked"
                JSONObject()
            }
            route == "GET directory" -> JSONObject().put("entries", JSONArray(visible(me).map { entry(it) }))
            m == "GET" && p.size == 2 && p[0] == "lookup" -> entry(visible(me).firstOrNull { it.number == p[1] } ?: throw Fail(404, "Δεν βρέθηκε ο αριθμός"))
            route == "GET devices" -> JSONObject().put("devices", JSONArray(devices.values.filter { it.account === me }.map {
                JSONObject().put("device_id", it.id).put("name", it.name).put("platform", it.platform)
                    .put("online", it.id in conns).put("current", it === dev)
            }))
            m == "DELETE" && p.size == 2 && p[0] == "devices" -> {
                drop(devices[p[1]]?.takeIf { it.account === me } ?: throw Fail(404, "Δεν βρέθηκε η συσκευή"))
                JSONObject()
            }
            route == "PUT keys/credential" -> { dev.credential = b.getString("credential"); JSONObject() }
            route == "POST keys/packages" -> {
                val a = b.getJSONArray("packages")
                for (i in 0 until a.length()) dev.packages.addLast(a.getString(i))
                while (dev.packages.size > MAX_PACKAGES) dev.packages.removeFirst()
                JSONObject().put("available", dev.packages.size)
            }
            route == "GET keys/count" -> JSONObject().put("count", dev.packages.size)
            route == "POST keys/claim" -> {
                val a = b.getJSONArray("numbers")
                val targets = (0 until minOf(a.length(), 100)).mapNotNull { i -> (visible(me) + me).firstOrNull { it.number == a.optString(i).trim() } }.distinct()
                val recent = targets.map { t -> dev.claims.getOrPut(t.number) { ArrayDeque() }.apply { removeAll { it < now - 60_000 } } }
                if (recent.any { it.size >= CLAIMS_PER_MINUTE }) throw Fail(429, "rate_limited")
                recent.forEach { it.addLast(now) }
                val out = JSONObject()
                for (t in targets) out.put(t.number, JSONArray(devices.values.filter { it.account === t && it !== dev }.map {
                    JSONObject().put("device_id", it.id).put("credential", it.credential ?: JSONObject.NULL)
                        .put("package", it.packages.removeFirstOrNull() ?: JSONObject.NULL)
                }))
                JSONObject().put("packages", out)
            }
            route == "GET turn/credentials" -> {
                // TURN REST credentials: "expiry:number", signed with this server's secret.
                val user = "${now / 1000 + TURN_TTL}:${me.number}"
                val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(turnSecret, "HmacSHA1")) }
                JSONObject().put("uris", JSONArray(listOf("turn:$host:3478?transport=udp", "turn:$host:3478?transport=tcp")))
                    .put("stun", JSONArray(listOf("stun:$host:3478"))).put("username", user)
                    .put("credential", Base64.getEncoder().encodeToString(mac.doFinal(user.toByteArray()))).put("ttl", TURN_TTL)
            }
            route == "POST diag/call" -> {
                diag += JSONObject(b.toString()).put("number", me.number).put("device_id", dev.id).put("at", now)
                if (diag.size > MAX_DIAG) diag.removeAt(0)
                JSONObject()
            }
            route == "GET circle" -> JSONObject().put("enabled", me.circleLimit > 0).put("limit", me.circleLimit)
                .put("members", JSONArray(accounts.filter { it.owner === me }.map {
                    JSONObject().put("number", it.number).put("name", it.name).put("username", it.username).put("joined", it.joined)
                }))
            route == "POST circle/member" -> {
                val name = b.optString("name").trim()
                val user = b.optString("username").trim()
                val n = b.optString("number").trim().ifEmpty { nextNumber() }
                if (name.isEmpty() || user.isEmpty()) throw Fail(400, "Λείπει όνομα ή όνομα χρήστη")
                if (!n.matches(Regex("[1-9][0-9]{2,7}"))) throw Fail(400, "Αριθμός: 3–8 ψηφία, χωρίς αρχικό 0")
                if (accounts.count { it.owner === me } >= me.circleLimit) throw Fail(403, "member_limit_reached")
                checkUsername(user, null)
                if (accounts.any { it.number == n }) throw Fail(409, "Ο αριθμός χρησιμοποιείται ήδη")
                circleSend(me, now)
                val a = Account(id("a"), n, user, "", name, 0, me).also { it.joined = false; accounts += it }
                JSONObject().put("link", link(invite(me, "", 72, a)))
            }
            route == "POST circle/invite" -> {
                val a = accounts.firstOrNull { it.owner === me && !it.joined && it.number == b.optString("number").trim() }
                    ?: throw Fail(404, "Δεν βρέθηκε μέλος που περιμένει")
                circleSend(me, now)
                JSONObject().put("link", link(invite(me, "", 72, a)))
            }
            m == "GET" && p.size == 2 && p[0] == "folders" -> {
                // Each page takes the oldest waiting sigs off this device's folder.
                val items = JSONArray()
                while (items.length() < FOLDER_PAGE && dev.folder.isNotEmpty()) items.put(dev.folder.removeFirst())
                JSONObject().put("items", items)
            }
            else -> throw Fail(404, "Δεν βρέθηκε")
        }
    }

    private fun session(d: Device): JSONObject {
        val now = System.currentTimeMillis()
        access.values.removeAll { it.exp <= now }
        val tok = token()
        access[tok] = Access(d, now + accessTtlSec * 1000)
        // Rotation: the refresh token just used (if any) stops working.
        d.refresh = token(); d.refreshExp = now + REFRESH_TTL_MS
        val a = d.account
        return JSONObject().put("access_token", tok).put("refresh_token", d.refresh).put("account_id", a.id)
            .put("device_id", d.id).put("expires_in", accessTtlSec).put("number", a.number)
            .put("username", a.username).put("display_name", a.name)
    }

    /** The device [wanted] (kept when it is not another account's), or a new one. */
    private fun device(a: Account, wanted: String, b: JSONObject): Device {
        val id = wanted.takeIf { it.isNotEmpty() && it.length <= 64 && devices[it].let { d -> d == null || d.account === a } } ?: id("d")
        return devices.getOrPut(id) { Device(id, a, b.optString("device_name"), b.optString("platform")) }
    }

    /** The device leaves: its tokens stop working, its account and those watching it are told, its socket closes. */
    private fun drop(d: Device) {
        devices.remove(d.id)
        access.values.removeAll { it.device === d }
        val own = JSONObject().put("op", "device.revoked").put("device_id", d.id)
        val peer = JSONObject().put("op", "peer.device.revoked").put("number", d.account.number).put("device_id", d.id)
        for (c in conns.values) if (c.dev?.account === d.account) c.send(own) else if (d.account.number in c.subs) c.send(peer)
        conns[d.id]?.ws?.close(4401, "revoked")
    }

    private fun presenceFrame(a: Account): JSONObject {
        val on = devices.values.filter { it.account === a && it.id in conns }.map { it.id }
        return JSONObject().put("op", "presence").put("number", a.number).put("online", on.isNotEmpty()).put("devices", JSONArray(on))
    }

    private fun presence(a: Account) {
        val f = presenceFrame(a)
        for (c in conns.values) if (a.number in c.subs) c.send(f)
    }

    /** One WebSocket: nothing but hello until a valid token names its device. */
    private inner class Conn : WebSocketListener() {
        var ws: WebSocket? = null
        var dev: Device? = null
        var subs = emptySet<String>()

        fun send(f: JSONObject) { ws?.send(f.toString()) }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            timer.schedule(HELLO_TIMEOUT_MS) { synchronized(this@ControlServer) { if (dev == null) webSocket.close(4408, "no hello") } }
        }

        override fun onMessage(webSocket: WebSocket, text: String) { synchronized(this@ControlServer) {
            val m = runCatching { JSONObject(text) }.getOrNull() ?: return
            val d = dev ?: return hello(webSocket, m)
            when (m.optString("op")) {
                "ping" -> send(JSONObject().put("op", "pong"))
                "presence.sub" -> {
                    subs = m.optJSONArray("numbers")?.let { a -> (0 until minOf(a.length(), 100)).map { a.optString(it).trim() }.toSet() }.orEmpty()
                    // The subscriber learns where each number stands now; later changes are pushed.
                    for (a in visible(d.account)) if (a.number in subs) send(presenceFrame(a))
                }
                "sig", "ring" -> relay(d, m)
                "push" -> {
                    // A wake for a device: handed on when it is connected; the sender learns whether it was.
                    val to = conns[m.optString("to")]
                    to?.send(JSONObject().put("op", "push").put("ok", true).put("kind", m.optString("kind")).put("from", d.id).put("from_number", d.account.number))
                    send(JSONObject().put("op", "push").put("ok", to != null).put("kind", m.optString("kind")))
                }
            }
        } }

        private fun hello(webSocket: WebSocket, m: JSONObject) {
            val d = access[m.optString("token")]?.takeIf { it.exp > System.currentTimeMillis() }?.device
            val asked = m.optString("device_id")
            if (m.optString("op") != "hello" || d == null || (asked.isNotEmpty() && asked != d.id)) { webSocket.close(4401, "unauthorized"); return }
            // The same device again: the older socket is replaced.
            conns.put(d.id, this)?.ws?.close(4409, "replaced")
            dev = d
            val peers = visible(d.account).filter { a -> conns.values.any { it.dev?.account === a } }.map { it.number }
            send(JSONObject().put("op", "ready").put("number", d.account.number).put("device_id", d.id).put("online_peers", JSONArray(peers)))
            presence(d.account)
        }

        /** sig and ring go to the device named by `to`; the sender gets sent, offline or NO_DEVICE by cid. */
        private fun relay(d: Device, m: JSONObject) {
            val op = m.optString("op")
            val cid = m.optString("cid")
            val to = m.optString("to")
            val target = devices[to] ?: return send(JSONObject().put("op", "error").put("code", "NO_DEVICE").put("cid", cid))
            val f = JSONObject().put("op", op).put("cid", cid).put("from", d.id).put("from_number", d.account.number)
            if (op == "sig") f.put("t", m.optString("t")).put("p", m.opt("p")) else f.put("video", m.optBoolean("video"))
            val c = conns[to]
            if (c != null) c.send(f)
            else if (op == "sig") {
                target.folder.addLast(JSONObject(f, arrayOf("cid", "from", "from_number", "p")))
                if (target.folder.size > MAX_FOLDER) target.folder.removeFirst()
            }
            send(JSONObject().put("op", if (c != null) "sent" else "offline").put("cid", cid).put("to", to))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone() }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        private fun gone() { synchronized(this@ControlServer) {
            val d = dev ?: return
            if (conns[d.id] === this) { conns.remove(d.id); presence(d.account) }
        } }
    }

    private fun invite(owner: Account, note: String, ttlHours: Long, member: Account?) =
        Invite(id("i"), token(), owner, note, System.currentTimeMillis() + ttlHours.coerceIn(1, 720) * 3_600_000, member).also { invites += it }

    private fun status(i: Invite) = if (i.status == "open" && i.expiresAt < System.currentTimeMillis()) "expired" else i.status
    private fun link(i: Invite) = "$url/app/#c=${i.code}"

    private fun circleSend(owner: Account, now: Long) {
        if (owner.circleLimit <= 0) throw Fail(403, "Η ομάδα δεν είναι ενεργή")
        val q = circleSends.getOrPut(owner) { ArrayDeque() }.apply { removeAll { it < now - 86_400_000 } }
        if (q.size >= CIRCLE_SENDS_PER_DAY) throw Fail(429, "rate_limited")
        q.addLast(now)
    }

    /** Members of a circle see its owner and each other; everyone else sees those outside circles and their own members. */
    private fun visible(me: Account) = accounts.filter {
        it !== me && it.joined && if (me.owner != null) it === me.owner || it.owner === me.owner else it.owner == null || it.owner === me
    }

    private fun name(a: Account) = a.name.ifEmpty { a.username.ifEmpty { a.number } }
    private fun entry(a: Account) = JSONObject().put("number", a.number).put("name", name(a))
    private fun me(a: Account) = JSONObject().put("account_id", a.id).put("number", a.number).put("username", a.username).put("display_name", a.name)
    private fun nextNumber() = ((accounts.mapNotNull { it.number.toIntOrNull() }.maxOrNull() ?: 99) + 1).toString()

    private fun checkPassword(pw: String, optional: Boolean) {
        if ((pw.isNotEmpty() || !optional) && pw.length < 12) throw Fail(400, "Ο κωδικός θέλει τουλάχιστον 12 χαρακτήρες")
    }

    private fun checkUsername(user: String, self: Account?) {
        if (accounts.any { it !== self && it.username.equals(user, true) }) throw Fail(409, "Το όνομα χρήστη χρησιμοποιείται ήδη")
    }

    private fun sha256(b: ByteArray) = java.security.MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    private fun token(): String = ByteArray(24).also(rnd::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    private fun id(prefix: String) = prefix + token().take(16)
    private fun recoveryCode() = String(CharArray(12) { "abcdefghjkmnpqrstuvwxyz23456789"[rnd.nextInt(31)] }).chunked(4).joinToString("-")

    companion object {
        const val INVITE_LIMIT = 5
        const val MAX_PACKAGES = 200
        /** Claims of one number by one device allowed per minute; more get 429. */
        const val CLAIMS_PER_MINUTE = 3
        /** Circle links (new member or resend) one owner may get per day; more get 429 rate_limited. */
        const val CIRCLE_SENDS_PER_DAY = 10
        const val TURN_TTL = 3600L
        const val REFRESH_TTL_MS = 30L * 86_400_000
        const val FOLDER_PAGE = 50
        /** Offline sigs kept per device; the oldest go first. */
        const val MAX_FOLDER = 500
        const val HELLO_TIMEOUT_MS = 10_000L
        const val MAX_DIAG = 500
    }
}

/** Serves the port given as the first argument, with the seed file given as the second (default stubs/server/seed.json). */
fun main(args: Array<String>) {
    val s = ControlServer(File(args.getOrElse(1) { "stubs/server/seed.json" })).start(args[0].toInt())
    println("Control server at ${s.url}")
    Thread.sleep(Long.MAX_VALUE)
}
