package gr.peldero.hellas.p2p

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.Build
import gr.peldero.hellas.AppUpdater
import gr.peldero.hellas.call.CallBus
import gr.peldero.hellas.crypto.Mls
import gr.peldero.hellas.crypto.MlsException
import gr.peldero.hellas.crypto.StateVault
import gr.peldero.hellas.data.CallLog
import gr.peldero.hellas.data.ChatMsg
import gr.peldero.hellas.data.Conversation
import gr.peldero.hellas.data.MessageStore
import gr.peldero.hellas.data.MsgState
import gr.peldero.hellas.data.Outbox
import gr.peldero.hellas.net.ApiException
import gr.peldero.hellas.net.ControlApi
import gr.peldero.hellas.net.Session
import gr.peldero.hellas.net.SignalSocket
import gr.peldero.hellas.net.WsEvent
import gr.peldero.hellas.net.objs
import gr.peldero.hellas.transport.Chunking
import gr.peldero.hellas.transport.SigAck
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Ο πυρήνας της εφαρμογής: λογαριασμός, κλειδιά, WebSocket, παρουσία και συνομιλίες.
 * Ξεκινά μία φορά ανά διεργασία με [start]· το δίκτυο ανοίγει όσο υπάρχει συνεδρία.
 */
object Hellas {
    const val FOLDER_INBOX = "inbox"
    private const val STORE = "store_v1"
    private const val KP_LOW = 10
    private const val KP_BATCH = 30
    private const val RETRY_MS = 10_000L
    /** Ένα πλαίσιο χωρίς ack μετά από τόσο ξαναστέλνεται. */
    private const val INFLIGHT_MS = 20_000L

    lateinit var app: Context
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    lateinit var vault: StateVault
    lateinit var api: ControlApi
    lateinit var socket: SignalSocket
    lateinit var sessions: Sessions
    val store = MessageStore()
    val outbox = Outbox()
    val outboxDirty = AtomicBoolean(false)

    /** Ένα κανάλι δεδομένων ανά συσκευή του απέναντι. */
    val channels = ConcurrentHashMap<String, HppChannel>()
    data class InFlight(val device: String, val mid: String, val at: Long)
    /** Πλαίσια L3 που περιμένουν ack, ανά id πλαισίου. */
    val inflight = ConcurrentHashMap<String, InFlight>()
    val flushing = ConcurrentHashMap<String, Long>()
    val opening: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val ackCheck = ConcurrentHashMap<String, Job>()
    val rxLock = Mutex()
    private val rtcLock = Mutex()
    private val openFails = ConcurrentHashMap<String, Int>()
    private val openAfter = ConcurrentHashMap<String, Long>()

    /** Σήμα «γύρισε το δίκτυο»· ένας καταναλωτής τη φορά (πρώτα το setup, μετά το socket). */
    val netWake = Channel<Unit>(Channel.CONFLATED)
    /** Ξυπνά τον βρόχο επανάληψης· το τροφοδοτεί ο προωθητής του [netWake]. */
    val retryWake = Channel<Unit>(Channel.CONFLATED)
    /** Αποστολές σημάτων που περιμένουν να είναι έτοιμο το socket. */
    val sigQueue = ConcurrentLinkedQueue<suspend () -> Unit>()

    /** "" = τα κλειδιά είναι εντάξει· αλλιώς το σφάλμα για τον χρήστη. */
    val _setup = MutableStateFlow("")
    val _ws = MutableStateFlow("offline")
    val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session
    /** Ζωντανές συσκευές ανά αριθμό. */
    val _presence = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    val presence: StateFlow<Map<String, List<String>>> = _presence
    private val _online = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val online: StateFlow<Map<String, Boolean>> = _online
    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    val conversations: StateFlow<List<Conversation>> = _conversations
    /** Πρόοδος κλήσης για το UI· null = το προεπιλεγμένο κείμενο. */
    val dialStatus = MutableStateFlow<String?>(null)

    private val started = AtomicBoolean(false)
    private val kpBusy = AtomicBoolean(false)
    @Volatile private var net: Job? = null

    /** Μία φορά ανά διεργασία, με το application context. */
    fun start(ctx: Context) {
        if (!started.compareAndSet(false, true)) return
        app = ctx.applicationContext
        AppUpdater.init(app)
        vault = StateVault.get(app)
        api = ControlApi(vault).also { it.onLoggedOut = { scope.launch { stopSession() } } }
        val tokens = AccessTokenSource()
        socket = SignalSocket(scope, api.http, { tokens() }, ::refreshApi, ::currentDeviceId)
        sessions = Sessions(vault, ControlKeyDirectory(), GroupOpsImpl()).also { it.load() }
        CallLog.init(vault)
        runCatching { vault.read(STORE)?.let { store.loadJson(String(it, Charsets.UTF_8)) } }
        runCatching { vault.read("outbox_v1")?.let { outbox.loadJson(String(it, Charsets.UTF_8)) } }
        publish()
        scope.launch { collectSocketState() }
        scope.launch { collectWsEvents(scope) }
        runCatching {
            app.getSystemService(ConnectivityManager::class.java)
                .registerNetworkCallback(NetworkRequest.Builder().build(), WatchNetwork())
        }
        _session.value = api.session
        if (api.session != null) startNetwork()
    }

    /** Σύνδεση με αριθμό/όνομα χρήστη και κωδικό. */
    suspend fun login(login: String, password: String, deviceName: String = Build.MODEL): Session =
        api.login(login, password, deviceName).also { signedIn(it) }

    /** Νέος λογαριασμός από πρόσκληση. */
    suspend fun redeem(code: String, username: String?, password: String?, displayName: String?, deviceName: String = Build.MODEL): Session =
        api.redeem(code, username, password, displayName, deviceName).also { signedIn(it) }

    private fun signedIn(s: Session) {
        _session.value = s
        startNetwork()
    }

    private fun startNetwork() {
        if (net?.isActive != true) net = scope.startHellas()
    }

    /** Σταματά το socket και αποθηκεύει την κατάσταση MLS· η συνεδρία μένει. */
    suspend fun stopNetwork() {
        net?.cancel(); net = null
        socket.stop()
        channels.values.forEach { it.close(sendBye = false) }
        gr.peldero.hellas.p2p.stopNetwork()
    }

    /** Κλειδιά MLS: ταυτότητα της συσκευής, credential στον server, αρκετά key packages. */
    suspend fun setupKeys() {
        val s = api.session ?: throw ApiException(401, "Δεν είστε συνδεδεμένοι")
        if (!Mls.open(app) || Mls.identity != PeerVerify.identity(s.number, s.deviceId)) Mls.init(s.number, s.deviceId)
        api.putCredential(Mls.cred)
        topUpKeyPackages()
    }

    private suspend fun topUpKeyPackages() {
        val have = api.keyCount()
        if (have < KP_LOW) api.uploadKeyPackages(Mls.keyPackages(KP_BATCH - have))
    }

    /** Συμπλήρωση των key packages, χωρίς δύο ταυτόχρονες. */
    suspend fun ensureKeyPackagesOnce() {
        if (!kpBusy.compareAndSet(false, true)) return
        try { topUpKeyPackages() } finally { kpBusy.set(false) }
    }

    /** Παρουσία για όσους έχουμε συνομιλία ή μηνύματα σε αναμονή. */
    fun subscribePresence() = socket.subscribe(store.peers() + outbox.peers())

    suspend fun refreshNames() {
        var renamed = false
        for (e in api.directory()) if (store.setDirName(e.number, e.name)) renamed = true
        if (renamed) changed()
    }

    fun name(peer: String): String = store.name(peer)

    fun publish() { _conversations.value = store.conversations() }

    fun persistStoreNow() { runCatching { vault.write(STORE, store.toJson().toByteArray(Charsets.UTF_8)) } }

    fun changed() { persistStore(); publish() }

    /** Τα σήματα που κράτησε ο server όσο λείπαμε, σελίδα-σελίδα, όπως αν ήρθαν από το socket. */
    suspend fun drainFolder(folder: String, page: String) {
        var p = page.toInt()
        while (true) {
            val items = runCatching { api.authed("GET", "/folders/$folder?page=$p").optJSONArray("items").objs() }
                .getOrDefault(emptyList())
            if (items.isEmpty()) return
            for (o in items) socket.handle(o.put("op", "sig").toString())
            p++
        }
    }

    /** Περιοδικά ή όταν γυρίσει το δίκτυο. */
    suspend fun retryLoop() {
        while (true) {
            withTimeoutOrNull(RETRY_MS) { retryWaitForWake() }
            runCatching { retry() }
        }
    }

    private suspend fun retry() {
        val now = System.currentTimeMillis()
        store.pruneSeen(now)
        // Ό,τι έμεινε χωρίς ack πέρα από τη διατήρηση αποτυγχάνει.
        val gone = outbox.expire(now)
        if (gone.isNotEmpty()) { gone.forEach { store.setState(it, MsgState.FAILED) }; changed(); persistOutbox() }
        if (!socket.isReady) return
        sessions.pendingWelcomes().forEach { sendWelcome(it) }
        sessions.devicesWithPendingCommit().forEach { sendPendingCommit(it) }
        if (outbox.dueNow(now)) outbox.devicesWithPending().forEach { flush(it) }
    }

    fun isBlocked(number: String): Boolean = sessions.isBlocked(number)

    /** Ανοίγει (ή δημιουργεί) τη συνομιλία και φροντίζει να φτάνουμε τον αριθμό. */
    fun openConversation(number: String, name: String? = null) {
        store.ensure(number)
        name?.let { store.setName(number, it, user = true) }
        changed()
        subscribePresence()
        api.session?.let { s -> scope.launch { ensureReachable(number, s) } }
    }

    /** Ο server στέλνει την τρέχουσα παρουσία κάθε αριθμού που εγγράφεται. */
    fun refreshPresence(number: String) {
        subscribePresence()
    }

    /** Νέο κείμενο: η δική μας φυσαλίδα αμέσως (QUEUED), η αποστολή στο παρασκήνιο. */
    fun sendText(number: String, text: String, reply: String? = null) {
        val mid = Hpp.uuid7()
        val ts = System.currentTimeMillis()
        val exp = store.timer(number).let { if (it > 0) ts + it * 1000 else 0L }
        store.add(ChatMsg(mid, number, true, text, ts, MsgState.QUEUED, reply = reply, exp = exp))
        changed()
        scope.launch { sendText(number, mid, text, reply, ts, Hpp.text(mid, text, reply, ts).toString(), LinkPreview.firstUrl(text)) }
    }

    /** Ομάδες MLS με κάθε συσκευή του αριθμού, δρομολόγηση των μηνυμάτων που περιμένουν και αποστολή. */
    suspend fun route(number: String, s: Session) {
        sessions.ensure(number, s.number, s.deviceId).forEach { sendWelcome(it) }
        for (d in sessions.takeRevoked()) { outbox.dropDevice(d); channels.remove(d)?.close(sendBye = false) }
        val devices = sessions.devicesOf(number)
        outbox.unrouted().filter { it.peer == number }.forEach { outbox.route(it.mid, devices) }
        persistOutbox()
        devices.forEach { flush(it) }
    }

    private suspend fun sendWelcome(g: Sessions.Group) {
        val w = g.welcome ?: return
        val id = Hpp.uuid7()
        socket.expectAck(id)
        sendWelcomeSig(g, SigAck.withId(Hpp.sigWelcome(g.group, w), id), id)
    }

    private suspend fun sendPendingCommit(device: String) {
        val g = sessions.groupFor(device) ?: return
        val commit = g.commit ?: return
        val id = Hpp.uuid7()
        socket.expectAck(id)
        sendCommit(device, SigAck.withId(Hpp.sigMls(g.group, commit), id), id, g)
    }

    /** Νέα κλειδιά όταν έρθει η σειρά μας (ανά μηνύματα ή χρόνο). */
    suspend fun maybeRotate(device: String) {
        if (sessions.rotationDue(device) && sessions.iRotateNow(device) && sessions.rotate(device) != null) sendPendingCommit(device)
    }

    /** Στέλνει ό,τι οφείλεται στη συσκευή, ή ανοίγει κανάλι γι' αυτό. */
    fun flush(device: String) {
        val g = sessions.groupFor(device) ?: return
        val now = System.currentTimeMillis()
        val due = outbox.due(device, now)
        if (due.isEmpty()) return
        val ch = channels[device]
        if (ch?.state == HppChannel.State.OPEN) {
            val token = System.nanoTime()
            if (flushing.putIfAbsent(device, token) == null) scope.launch { flushDevice(device, due, g, ch, token) }
        } else if (ch == null && (openAfter[device] ?: 0L) <= now && opening.add(device)) {
            scope.launch { openForFlush(g, device) }
        }
    }

    suspend fun openChannel(peerNumber: String, device: String, cid: String, initiator: Boolean): HppChannel? = runCatching {
        val turn = api.turnRecent(480_000L) ?: runCatching { api.turn() }.getOrNull()
        val ch = HppChannel(app, peerNumber, device, cid, initiator, RtcFactory.iceServers(turn), scope, { j -> sendRtc(device, j) }, listener)
        channels.put(device, ch)?.close(sendBye = false)
        if (initiator) ch.start()
        ch
    }.getOrNull()

    /** Το επόμενο άνοιγμα καναλιού προς τη συσκευή περιμένει όλο και περισσότερο. */
    fun channelBackoff(device: String) {
        val n = openFails.merge(device, 1, Int::plus) ?: 1
        openAfter[device] = System.currentTimeMillis() + Outbox.backoff(n)
    }

    /** Mids στον αέρα προς τη συσκευή· όσα περίμεναν ack πάνω από [INFLIGHT_MS] ξαναστέλνονται. */
    fun inflightMids(device: String, now: Long): Set<String> {
        inflight.entries.removeIf { now - it.value.at > INFLIGHT_MS }
        return inflight.values.filter { it.device == device }.mapTo(HashSet()) { it.mid }
    }

    /** Το L4 μιας εγγραφής του outbox, όπως θα κρυπτογραφηθεί. */
    fun resolveL4(l4: String): String? = l4

    fun scheduleAckCheck(device: String) {
        ackCheck.computeIfAbsent(device) { scope.launch { checkAckAfter(INFLIGHT_MS, device) } }
    }

    fun persistStore() = persistStoreLater()

    /** Η συσκευή δεν είναι συνδεδεμένη. */
    fun markOffline(number: String, device: String) {
        val left = _presence.value[number].orEmpty() - device
        _presence.value = _presence.value + (number to left)
        if (left.isEmpty()) _online.value = _online.value + (number to false)
    }

    /** Ο server δεν ξέρει τη συσκευή: την ξεχνάμε και ξαναβρίσκουμε τον αριθμό. */
    fun onNoDevice(number: String, device: String) {
        api.noteRevoked(number, device)
        sessions.drop(device)
        outbox.dropDevice(device)
        persistOutbox()
        channels.remove(device)?.close(sendBye = false)
        scope.launch { onNoDeviceRoute(number) }
    }

    /** Ο απέναντι δεν εφάρμοσε το commit μας: νέα ομάδα. */
    fun onCommitRejected(device: String) {
        val number = sessions.peerNumberOf(device) ?: return
        sessions.drop(device)
        scope.launch { CommitRejection(number).run() }
    }

    /** Σήμα rtc.* προς τη συσκευή, κρυπτογραφημένο, με τη σειρά που ζητήθηκε. */
    fun sendRtc(device: String, l4: JSONObject) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) { rtcLock.withLock { runCatching { rtcSend(device, l4) } } }
    }

    private val listener = object : HppChannel.Listener {
        override fun onOpen(ch: HppChannel) {
            openFails.remove(ch.peerDevice); openAfter.remove(ch.peerDevice)
            api.session?.let { ch.sendCtrl(Hpp.hello(it.deviceId, it.number)) }
            flush(ch.peerDevice)
        }

        // Με τη σειρά που φτάνουν: το κλείδωμα του rxLock ζητείται πριν αφήσουμε το νήμα.
        override fun onFrame(ch: HppChannel, text: String) {
            scope.launch(start = CoroutineStart.UNDISPATCHED) { runCatching { onFrameOk(ch, text, Hpp.MAX_FRAME) } }
        }

        override fun onFrameReassembled(ch: HppChannel, payload: ByteArray) {
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                runCatching { onFrameOk(ch, String(payload, Charsets.UTF_8), Chunking.MAX_TOTAL) }
            }
        }

        override fun onClosed(ch: HppChannel) { channels.remove(ch.peerDevice, ch) }
    }

    suspend fun onFrameLocked(ch: HppChannel, text: String, maxBytes: Int) {
        when (val f = Hpp.parseFrame(text, maxBytes)) {
            is Hpp.Frame.Hello -> if (!Hpp.versionOk(f) || f.dev != ch.peerDevice || f.num != ch.peerNumber) {
                ch.sendCtrl(Hpp.bye("hello")); ch.close(sendBye = false)
            }
            is Hpp.Frame.Mls -> {
                if (sessions.groupFor(ch.peerDevice)?.group != f.grp) { ch.sendCtrl(Hpp.err(f.id, "UNKNOWN_GROUP")); return }
                val d = try { Mls.dec(f.grp, f.m) } catch (e: MlsException) { ch.sendCtrl(Hpp.err(f.id, e.code)); return }
                var dup = false
                if (d.kind == "commit") sessions.noteEpoch(ch.peerDevice, d.epoch)
                else Hpp.parseL4(d.text)?.let { dup = onL4(ch.peerNumber, ch.peerDevice, it) }
                ch.sendCtrl(Hpp.ack(f.id, dup))
            }
            is Hpp.Frame.Ack -> {
                val sent = inflight.remove(f.ref) ?: return
                if (outbox.ack(sent.device, sent.mid) && store.setState(sent.mid, MsgState.SENT)) changed()
                persistOutbox()
                flush(sent.device)
            }
            is Hpp.Frame.Err -> inflight.remove(f.ref)?.let { Diag.i("frame err code=${f.code} dev=${it.device.take(8)}") }
            Hpp.Frame.Ping -> ch.sendCtrl(Hpp.pong())
            Hpp.Frame.Pong, null -> Unit
            is Hpp.Frame.Bye -> ch.close(sendBye = false)
        }
    }

    /** Εφαρμογή ενός L4 από τον [peer]· true όταν είναι διπλότυπο. */
    private suspend fun onL4(peer: String, device: String, l4: Hpp.L4): Boolean {
        val now = System.currentTimeMillis()
        when (l4) {
            is Hpp.L4.Text -> {
                val exp = store.timer(peer).let { if (it > 0) now + it * 1000 else 0L }
                val m = ChatMsg(l4.mid, peer, false, l4.body, l4.ts, MsgState.RECEIVED, reply = l4.reply, preview = l4.lp, exp = exp)
                if (!store.addIncoming(m, now)) return true
                changed()
            }
            is Hpp.L4.Receipt -> if (l4.st == "read" && l4.to.map { store.setState(it, MsgState.READ) }.any { it }) changed()
            is Hpp.L4.Rtc -> onRtc(peer, device, l4)
            else -> Unit
        }
        return false
    }

    private suspend fun onSig(e: WsEvent.Sig) {
        val id = SigAck.idOf(e.p)
        when (val sig = Hpp.parseSig(e.p)) {
            is Hpp.Sig.Welcome -> {
                val me = api.session?.deviceId ?: return
                val g = sessions.onWelcome(e.fromNumber, e.from, sig.grp, sig.w, me)
                if (id.isNotEmpty()) replySigAck(e.from, id, sig.grp, if (g != null) SigAck.St.OK else SigAck.St.FAIL)
                if (g != null) flush(e.from)
            }
            is Hpp.Sig.Mls -> {
                val d = if (sessions.groupFor(e.from)?.group == sig.grp) runCatching { Mls.dec(sig.grp, sig.m) }.getOrNull() else null
                if (d?.kind == "commit") sessions.noteEpoch(e.from, d.epoch)
                if (id.isNotEmpty()) replySigAck(e.from, id, sig.grp, if (d != null) SigAck.St.OK else SigAck.St.FAIL)
                val l4 = d?.takeIf { it.kind == "app" }?.let { Hpp.parseL4(it.text) }
                if (l4 is Hpp.L4.Rtc && Hpp.allowedOverWss(l4)) onRtc(e.fromNumber, e.from, l4)
            }
            null -> Unit
        }
    }

    /** rtc.* του καναλιού δεδομένων: στο κανάλι με το ίδιο cid, ή νέο κανάλι για νέα προσφορά. */
    private suspend fun onRtc(number: String, device: String, r: Hpp.L4.Rtc) {
        val cur = channels[device]
        if (cur != null && cur.cid == r.cid) { cur.onRtc(r.json); return }
        if (r.t != "rtc.offer" || r.json.optString("purpose") != "data") return
        // Και οι δύο άνοιξαν κανάλι: μένει αυτό της μικρότερης συσκευής.
        val me = api.session?.deviceId ?: return
        if (cur != null && cur.initiator && cur.state == HppChannel.State.CONNECTING && PeerVerify.iWin(me, device)) return
        openChannel(number, device, r.cid, false)?.onRtc(r.json)
    }

    suspend fun onWs(e: WsEvent) {
        when (e) {
            is WsEvent.Ready -> {
                api.updateNumber(e.number)
                _online.value = _online.value + e.onlinePeers.associateWith { true }
                scope.launch { runCatching { onWsRefreshNames() } }
                scope.launch { runCatching { startKeyPackages() } }
                scope.launch { SigQueueDrain().drain() }
                // Ό,τι περίμενε τη σύνδεση: δρομολόγηση και αποστολή.
                api.session?.let { s -> outbox.unrouted().mapTo(HashSet()) { it.peer }.forEach { scope.launch { runCatching { route(it, s) } } } }
                outbox.devicesWithPending().forEach { flush(it) }
            }
            is WsEvent.Presence -> {
                val fresh = e.devices - _presence.value[e.number].orEmpty().toSet()
                _presence.value = _presence.value + (e.number to e.devices)
                _online.value = _online.value + (e.number to e.online)
                api.noteDeviceIds(e.number, e.devices)
                // Συσκευή που μόλις ήρθε: ό,τι της οφείλεται φεύγει τώρα.
                fresh.forEach { outbox.wake(it); flush(it) }
                if (e.online && outbox.unrouted().any { it.peer == e.number }) api.session?.let { s -> scope.launch { runCatching { route(e.number, s) } } }
            }
            is WsEvent.DeviceRevoked -> if (e.deviceId == api.storedDeviceId) {
                // Η συσκευή μας ανακλήθηκε: σβήσιμο κλειδιών και αποσύνδεση.
                sessions.wipe()
                Mls.reset()
                api.forgetSession()
                stopSession()
            }
            is WsEvent.PeerDeviceRevoked -> {
                api.noteRevoked(e.number, e.deviceId)
                sessions.revoke(e.deviceId)
                outbox.dropDevice(e.deviceId)
                persistOutbox()
                channels.remove(e.deviceId)?.close(sendBye = false)
                markOffline(e.number, e.deviceId)
            }
            is WsEvent.AdminCall -> CallBus.adminCall.value = e.toNumber to e.video
            is WsEvent.Push -> if (e.kind == "call") dialStatus.value =
                if (e.ok) "Η συσκευή του παραλήπτη ειδοποιήθηκε…" else "Ο παραλήπτης δεν είναι διαθέσιμος"
            is WsEvent.Closed -> Diag.i("ws closed code=${e.code}")
            is WsEvent.Sig -> onSig(e)
            is WsEvent.Ring -> Unit
        }
    }

    fun persistOutbox() {
        if (outboxDirty.compareAndSet(false, true)) scope.launch { persistOutboxDelayed() }
    }
}
